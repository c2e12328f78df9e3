package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateNameCodeException;

import java.util.Date;
import java.util.List;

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

  UserTokenRecord lookup(final String nameCode);

  UserTokenRecord current(final boolean create);

  UserTokenRecord get(final String nameCode);

  UserTokenRecord create(final PrincipalCollection subjectPrincipals);

  /**
   * Name-codes identify records; a clash is reported as DuplicateNameCodeException, which
   * overwrite governs.
   */
  void insert(final UserTokenRecordXO record, final boolean overwrite) throws DuplicateNameCodeException;

  /**
   * Overloads get(String); this one selects records by date rather than name-code.
   */
  List<UserTokenRecord> get(final Date date);

  void remove(final String nameCode);

  void removeAll();

  void removeInvalid();

  boolean isExternalUser();
}
