/*
 * Stand-in for the host's API (the repository manager cannot be had here): a realm the host offers.
 */
package org.sonatype.nexus.security.realm;

import static com.google.common.base.Preconditions.checkNotNull;

public class SecurityRealm
{
  private final String id;

  private final String name;

  public SecurityRealm(final String id, final String name) {
    this.id = checkNotNull(id);
    this.name = checkNotNull(name);
  }

  public String getId() {
    return id;
  }
}
