/*
 * Stand-in for the host's API (the repository manager cannot be had here): finds the status of the user that principals name.
 */
package org.sonatype.nexus.security;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;

public interface UserPrincipalsHelper
{
  UserStatus getUserStatus(PrincipalCollection principals) throws UserNotFoundException;
}
