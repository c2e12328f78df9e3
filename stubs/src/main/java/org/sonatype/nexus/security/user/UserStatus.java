/*
 * Stand-in for the host's API (the repository manager cannot be had here): a user's status.
 */
package org.sonatype.nexus.security.user;

public enum UserStatus
{
  active, disabled;

  public boolean isActive() {
    return this == active;
  }
}
