package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * Helper to get username from principals.
 */
public class UserNameHelper
{
  /**
   * Gets the username from the principal collection.
   */
  public static String get(final PrincipalCollection principals) {
    Preconditions.checkNotNull(principals);

    // use the primary principal, which contains the username
    return principals.getPrimaryPrincipal().toString();
  }
}
