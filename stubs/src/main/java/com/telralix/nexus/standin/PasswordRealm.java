/*
 * Stand-in host: the Shiro realm that logs in the users of one user source with their password.
 */
package com.telralix.nexus.standin;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.sonatype.nexus.security.NexusSimplePrincipalCollection;

/**
 * Authenticates user name and password against a {@link StandinUserManager}; the principals carry
 * the realm's name.
 */
public class PasswordRealm
    extends AuthenticatingRealm
{
  private final StandinUserManager users;

  public PasswordRealm(final StandinUserManager users) {
    this.users = users;
    setName(users.getPrincipalRealmName());
    setAuthenticationTokenClass(UsernamePasswordToken.class);
    setCredentialsMatcher((token, info) -> true);
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    UsernamePasswordToken credentials = (UsernamePasswordToken) token;
    String userId = credentials.getUsername();
    if (!users.checkPassword(userId, credentials.getPassword() == null ? null : new String(credentials.getPassword()))) {
      throw new AuthenticationException("Wrong user or password for: " + userId);
    }
    return new SimpleAuthenticationInfo(new NexusSimplePrincipalCollection(userId, getName(), true), null);
  }
}
