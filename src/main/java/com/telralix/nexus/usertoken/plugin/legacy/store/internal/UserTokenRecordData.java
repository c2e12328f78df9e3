/*
 * Plain holder for one user-token record: the principals, the token and the creation time. The
 * user name is not stored but worked out from the principals each time it is asked for. copy
 * overwrites every field from another instance.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;

public class UserTokenRecordData
    implements UserTokenRecord
{
  private PrincipalCollection principals;

  private UserToken userToken;

  private Date created;

  @InternalAccessible
  public UserTokenRecordData(final PrincipalCollection principals, final UserToken userToken, final @Nullable Date created) {
    this.principals = Preconditions.checkNotNull(principals);
    this.userToken = Preconditions.checkNotNull(userToken);
    // Only the creation time may be null; principals and token are rejected with
    // NullPointerException when null, so the getters for those two never return null.
    this.created = created;
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return principals;
  }

  @Override
  public String getUserName() {
    // Derived on every call from the current principals, so after copy it follows the new
    // principals.
    return UserNameHelper.get(getPrincipals());
  }

  @Override
  public UserToken getUserToken() {
    return userToken;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  /**
   * Copy this data instance from another.
   */
  public void copy(final UserTokenRecordData other) {
    // Copies references field by field, with no null checks, so this instance then shares the
    // principals and token objects held by the other.
    this.created = other.created;
    this.principals = other.principals;
    this.userToken = other.userToken;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "userName='" + getUserName() + '\'' +
        ", principals=" + principals +
        ", userToken=" + userToken +
        ", created=" + created +
        '}';
  }
}
