/*
 * Holds one user token together with the Shiro principals it belongs to and its creation date, as
 * a persistent entity for the OrientDB store. The entity adapter builds instances from stored
 * documents and writes their fields back. The store copies a new record's fields into an existing
 * one before editing it.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.io.Serializable;
import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;
import org.sonatype.nexus.common.entity.AbstractEntity;

import static com.google.common.base.Preconditions.checkNotNull;

public class OrientUserTokenRecord
    extends AbstractEntity
    implements Serializable, UserTokenRecord
{
  private PrincipalCollection principals;

  private UserToken userToken;

  private Date created;

  /**
   * All three arguments are required, and a null one throws NullPointerException.
   */
  @InternalAccessible
  public OrientUserTokenRecord(final PrincipalCollection principals, final UserToken userToken, final Date created) {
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
    // The user name is not stored here; it is derived from the principals on each call.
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
   * Overwrites all three fields by reference without null checks, so a record that passed the
   * constructor keeps non-null fields.
   */
  public void copy(final OrientUserTokenRecord other) {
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
