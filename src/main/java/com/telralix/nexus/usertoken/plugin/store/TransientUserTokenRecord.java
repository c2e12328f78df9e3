/*
 * Holds one user's principals, token and creation date as an unchangeable in-memory record, which
 * TransientUserTokenStore creates through newUserTokenRecord. The user name is not stored; it is
 * derived from the principals on each call.
 */
package com.telralix.nexus.usertoken.plugin.store;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Simple in-memory implementation of {@link UserTokenRecord}.
 */
class TransientUserTokenRecord
    implements UserTokenRecord
{
  private final PrincipalCollection principals;

  private final UserToken userToken;

  private final Date created;

  @InternalAccessible
  public TransientUserTokenRecord(
      final PrincipalCollection principals,
      final UserToken userToken,
      final Date created)
  {
    // All three values are required: checkNotNull throws NullPointerException on a null argument,
    // so none of the getters can return null.
    this.principals = checkNotNull(principals);
    this.userToken = checkNotNull(userToken);
    this.created = checkNotNull(created);
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return principals;
  }

  @Override
  public String getUserName() {
    // Lowercased with the JVM default locale, so a name written as Admin or ADMIN yields the same
    // key that the store's lookups build by lowercasing their argument.
    return UserNameHelper.get(getPrincipals()).toLowerCase();
  }

  @Override
  public UserToken getUserToken() {
    return userToken;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "userName='" + getUserName() + '\'' +
        ", principals=" + principals +
        ", created=" + created +
        '}';
  }
}
