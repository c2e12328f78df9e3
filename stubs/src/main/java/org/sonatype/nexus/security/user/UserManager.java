/*
 * Stand-in for the host's API (the repository manager cannot be had here): the users of one source.
 */
package org.sonatype.nexus.security.user;

public interface UserManager
{
  String getSource();

  String getAuthenticationRealmName();

  boolean isConfigured();

  User getUser(String userId) throws UserNotFoundException;

  User addUser(User user, String password);
}
