/*
 * Contract for the user-token feature. It has switches for enabling it, content protection and
 * expiration. It also has operations that read, create, import, remove and expire
 * UserTokenRecords, selected by user name, realm, name-code, whole token or date.
 * getEncodingStrategy exposes the EncodingStrategy that fixes name-code and pass-code sizes.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * User-token service.
 */
public interface UserTokenService
{
  boolean isEnabled();

  void setEnabled(boolean enabled);

  boolean isRealmConfigured();

  EncodingStrategy getEncodingStrategy();

  int getRecordCount();

  boolean isProtectContent();

  void setProtectContent(final boolean enabled);

  boolean isExpirationEnabled();

  void setExpirationEnabled(final boolean enable);

  Optional<Integer> getExpirationDays();

  void setExpirationDays(final int expirationDays);

  Optional<Long> calculateExpirationTimestamp();

  /**
   * Selects by name-code alone; a name-code taken from a valid UserToken is non-empty and contains
   * no ':'.
   */
  UserTokenRecord lookup(final String nameCode);

  UserTokenRecord current(final boolean create);

  UserTokenRecord get(final String userName);

  UserTokenRecord get(final String userName, final String realm);

  UserTokenRecord create(final PrincipalCollection subjectPrincipals);

  /**
   * Replaces the current user's record and returns the one it replaced, or null.
   */
  UserTokenRecord create();

  /**
   * Takes the whole token; UserToken equality compares both the name-code and the pass-code.
   */
  UserTokenRecord getByUserToken(final UserToken token);

  /**
   * Name-codes identify records; a clash is reported as DuplicateUserTokenException, which
   * overwrite governs.
   */
  void insert(final UserTokenRecordXO record, final boolean overwrite) throws DuplicateUserTokenException;

  /**
   * Overloads get(String); this one selects records by date rather than user name.
   */
  List<UserTokenRecord> get(final Date date);

  void remove(final String userName);

  void remove(final String userName, final String realm);

  void remove(final String userName, final Set<String> realms);

  void remove(final PrincipalCollection principals);

  void removeAll();

  void removeInvalid();

  boolean isExpired(final UserTokenRecord record);

  void cleanup();

  boolean isExternalUser();
}
