package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.io.Serializable;
import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.sisu.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * User access code record.
 */
public class UserTokenRecord
    implements Serializable
{
  private final PrincipalCollection principals;

  private final UserToken userToken;

  private final Date created;

  @InternalAccessible
  public UserTokenRecord(final PrincipalCollection principals, final UserToken userToken, final Date created) {
    // All three fields are required; a null argument fails at construction.
    this.principals = checkNotNull(principals);
    this.userToken = checkNotNull(userToken);
    this.created = checkNotNull(created);
  }

  @InternalAccessible
  public UserTokenRecord(final PrincipalCollection principals, final UserToken userToken) {
    // The creation time defaults to now.
    this(principals, userToken, new Date());
  }

  public PrincipalCollection getPrincipals() {
    return principals;
  }

  public String getUserName() {
    return UserNameHelper.get(getPrincipals());
  }

  public UserToken getUserToken() {
    return userToken;
  }

  public String getNameCode() {
    return getUserToken().getNameCode();
  }

  public char[] getPassCode() {
    return getUserToken().getPassCode();
  }

  public Date getCreated() {
    return created;
  }

  /**
   * The pass-code stays out because UserToken.toString prints only the name-code.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("{");
    sb.append("userName='").append(getUserName()).append('\'');
    sb.append(", principals=").append(principals);
    sb.append(", userToken=").append(userToken);
    sb.append(", created=").append(created);
    sb.append('}');
    return sb.toString();
  }
}
