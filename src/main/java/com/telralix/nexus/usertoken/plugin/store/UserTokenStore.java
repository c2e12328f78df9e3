package com.telralix.nexus.usertoken.plugin.store;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * {@link UserTokenRecord} store.
 */
public interface UserTokenStore
    extends Lifecycle
{
  /**
   * Throws DuplicateUserTokenException when a record with the same name code is already stored.
   */
  void add(UserTokenRecord record) throws DuplicateUserTokenException;

  void addOrReplace(UserTokenRecord record);

  void remove(String userName, String realm);

  void remove(String userName, Set<String> realms);

  void remove(final String nameCode);

  /**
   * Removes every record of the user, across all realms.
   */
  void removeWithUserId(String userName);

  boolean contains(String userName, String realm);

  /**
   * Returns first searched record for given principals name and realm
   */
  UserTokenRecord get(String userName, String realm);

  /**
   * Returns first searched record for given principals name and realms list
   */
  UserTokenRecord get(String userName, Set<String> realms);

  /**
   * Returns record for specific name code
   */
  UserTokenRecord get(final String nameCode);

  /**
   * A null date returns every record.
   */
  List<UserTokenRecord> get(Date createdSince);

  Collection<UserTokenRecord> records();

  void clear();

  /**
   * Stamps the record with the current time. Implementations may override this.
   */
  default UserTokenRecord newUserTokenRecord(PrincipalCollection principals, UserToken token) {
    return newUserTokenRecord(principals, token, new Date());
  }

  UserTokenRecord newUserTokenRecord(PrincipalCollection principals, UserToken token, Date created);

  /**
   * Returns the amount of unique users with user tokens.
   */
  int size();
}
