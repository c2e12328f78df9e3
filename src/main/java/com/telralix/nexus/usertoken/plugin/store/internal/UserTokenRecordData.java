/*
 * Mutable record used by the data-store backed UserTokenStoreImpl and passed to and from
 * UserTokenRecordDAO. Unlike the in-memory record, its fields can be overwritten through copy.
 * This lets the store load an existing record, give it a new record's values and write it back
 * with update.
 */
package com.telralix.nexus.usertoken.plugin.store.internal;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Data container for all details associated with a particular {@link UserTokenRecord}.
 */
public class UserTokenRecordData
    implements UserTokenRecord
{
  private PrincipalCollection principals;

  private UserToken userToken;

  /**
   * Null is allowed here, because the constructor does not check it.
   */
  private Date created;

  @InternalAccessible
  public UserTokenRecordData(
      final PrincipalCollection principals,
      final UserToken userToken,
      final @Nullable Date created)
  {
    this.principals = checkNotNull(principals);
    this.userToken = checkNotNull(userToken);
    this.created = created;
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return this.principals;
  }

  @Override
  public String getUserName() {
    // Locale.ENGLISH keeps the lowercasing independent of the JVM default locale, so the same name
    // always yields the same lowercase form.
    return UserNameHelper.get(getPrincipals()).toLowerCase(Locale.ENGLISH);
  }

  @Override
  public UserToken getUserToken() {
    return this.userToken;
  }

  @Override
  public Date getCreated() {
    return this.created;
  }

  /**
   * Copies data from another {@link UserTokenRecordData} object into the current one
   *
   * @param other
   */
  public void copy(UserTokenRecordData other) {
    // Assigns field references rather than duplicating contents, so both objects then share the
    // same principals and token instances.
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
