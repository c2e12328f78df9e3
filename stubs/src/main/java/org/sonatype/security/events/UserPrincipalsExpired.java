/*
 * Stand-in for the host's API (the repository manager cannot be had here): posted when a user, or (without a user id) a whole user source, changes.
 */
package org.sonatype.security.events;

public class UserPrincipalsExpired
{
  private final String userId;

  private final String source;

  public UserPrincipalsExpired(final String userId, final String source) {
    this.userId = userId;
    this.source = source;
  }

  public String getUserId() {
    return userId;
  }

  public String getSource() {
    return source;
  }
}
