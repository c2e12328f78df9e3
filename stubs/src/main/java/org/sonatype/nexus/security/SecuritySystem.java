/*
 * Stand-in for the host's API (the repository manager cannot be had here): the host's users and user managers.
 */
package org.sonatype.nexus.security;

import org.sonatype.nexus.security.user.NoSuchUserManagerException;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;

public interface SecuritySystem
{
  User getUser(String userId) throws UserNotFoundException;

  UserManager getUserManager(String source) throws NoSuchUserManagerException;
}
