/*
 * Stand-in for the host's API (the repository manager cannot be had here): principals of one realm that knows whether its user names are case sensitive.
 */
package org.sonatype.nexus.security;

import org.apache.shiro.subject.SimplePrincipalCollection;

public class NexusSimplePrincipalCollection
    extends SimplePrincipalCollection
{
  private final String realmName;

  private final boolean realmCaseSensitive;

  public NexusSimplePrincipalCollection(final Object principal, final String realmName, final boolean realmCaseSensitive) {
    super(principal, realmName);
    this.realmName = realmName;
    this.realmCaseSensitive = realmCaseSensitive;
  }

  public String getRealmName() {
    return realmName;
  }

  public boolean isRealmCaseSensitive() {
    return realmCaseSensitive;
  }
}
