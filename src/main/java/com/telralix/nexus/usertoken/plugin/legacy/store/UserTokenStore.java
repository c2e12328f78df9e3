package com.telralix.nexus.usertoken.plugin.legacy.store;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * Deprecated store of user-token records. It has lifecycle hooks from Lifecycle, so callers should
 * expect it to be started before use.
 */
@Deprecated
public interface UserTokenStore
    extends Lifecycle
{
  /**
   * Add the given record for the user.
   *
   * @throws DuplicateUserTokenException When a record already exists for the same username
   */
  void add(UserTokenRecord record) throws DuplicateUserTokenException;

  /**
   * Add the given record for the user, replacing any existing record with a records of the same identity.
   */
  void addOrReplace(UserTokenRecord record);

  /**
   * Remove any record for the given username and realm.
   */
  void remove(String username, String realm);

  /**
   * Remove any records for the given username and realms.
   */
  void remove(String username, Set<String> realms);

  /**
   * Remove any record for the given name-code.
   */
  void remove(String nameCode);

  /**
   * Remove any records for the given userId.
   */
  void removeWithUserId(String userId);

  /**
   * Check if any record exists for the given username and realm.
   */
  boolean contains(String username, String realm);

  /**
   * Returns the record for the given username and realm, or {@code null} if nothing matches.
   */
  UserTokenRecord get(String username, String realm);

  /**
   * Returns the record for the given username and realms, or {@code null} if nothing matches.
   */
  UserTokenRecord get(String username, Set<String> realms);

  /**
   * Returns the record for the given name-code, or {@code null} if nothing matches.
   */
  UserTokenRecord get(String nameCode);

  /**
   * Returns the list of user token records that haven't expired yet or have no expiration date.
   */
  List<UserTokenRecord> get(Date expiryDate);

  /**
   * Returns an immutable collection of current records.
   */
  Collection<UserTokenRecord> records();

  /**
   * Clear any stored records.
   */
  void clear();

  /**
   * Get the number of stored records.
   */
  int size();

  /**
   * Stamps the record with the current time. The three-argument overload lets callers supply their
   * own creation time instead.
   */
  default UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken userToken) {
    return newUserTokenRecord(principals, userToken, new Date());
  }

  /**
   * The given created value becomes the creation time of the new record.
   */
  UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken userToken, Date created);

  void remove(OffsetDateTime value);
}
