/*
 * Stand-in for the host's API (the repository manager cannot be had here): no such user.
 */
package org.sonatype.nexus.security.user;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
