/*
 * Holds one user token record in three mutable fields (principals, token and creation date) and
 * implements UserTokenRecord over them. The user name is not stored; it is worked out from the
 * principals on each call. Both constructors end in the Date one, and equals, hashCode and copy
 * all use exactly the same three fields.
 */
package com.telralix.nexus.usertoken.plugin.apikey.store.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;
import org.sonatype.nexus.common.time.DateHelper;

public class UserTokenRecordData
    implements UserTokenRecord
{
  private PrincipalCollection principals;

  private UserToken userToken;

  /**
   * May be null; hashCode, equals and toString all accept a null date, since Objects.hash,
   * Objects.equals and string concatenation handle it.
   */
  private Date created;

  @InternalAccessible
  public UserTokenRecordData(final PrincipalCollection principals, final UserToken userToken, @Nullable final Date created) {
    // A null principals or token fails here with a NullPointerException, so the getters for these
    // two never return null.
    this.principals = Preconditions.checkNotNull(principals);
    this.userToken = Preconditions.checkNotNull(userToken);
    this.created = created;
  }

  @InternalAccessible
  public UserTokenRecordData(final PrincipalCollection principals, final UserToken userToken, @Nullable final OffsetDateTime created) {
    // Converts through DateHelper so the stored field is a Date whichever time type the caller
    // passed.
    this(principals, userToken, DateHelper.toDate(created));
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return principals;
  }

  @Override
  public String getUserName() {
    // Derived on every call through UserNameHelper, so it follows any change that copy makes to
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
   * Overwrites all three fields with the other record's references; afterwards this record equals
   * other and hashes the same.
   */
  public void copy(final UserTokenRecordData other) {
    this.created = other.created;
    this.principals = other.principals;
    this.userToken = other.userToken;
  }

  @Override
  public int hashCode() {
    return Objects.hash(created, principals, userToken);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Uses an exact class match rather than instanceof, so an instance of a subclass never equals
    // a UserTokenRecordData.
    if (getClass() != obj.getClass()) {
      return false;
    }
    UserTokenRecordData other = (UserTokenRecordData) obj;
    if (Objects.equals(created, other.created) && Objects.equals(principals, other.principals)
        && Objects.equals(userToken, other.userToken)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{userName='" + getUserName() + "', principals=" + principals + ", " +
        "userToken=" + userToken + ", created=" + created + "}";
  }
}
