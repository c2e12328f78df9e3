/*
 * Stand-in for the host's API (the repository manager cannot be had here): the authorization of one user source.
 */
package org.sonatype.nexus.security.authz;

public interface AuthorizationManager
{
  String getSource();

  String getRealmName();
}
