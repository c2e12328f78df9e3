/*
 * Stand-in for the host's API (the repository manager cannot be had here): a user of one source.
 */
package org.sonatype.nexus.security.user;

import java.util.Objects;

public class User
{
  private String userId;

  private String source;

  private String name;

  private UserStatus status = UserStatus.active;

  public User() {
  }

  public User(final String userId, final String source, final String name, final UserStatus status) {
    this.userId = userId;
    this.source = source;
    this.name = name;
    this.status = status;
  }

  public String getUserId() {
    return userId;
  }

  public String getSource() {
    return source;
  }

  public String getName() {
    return name;
  }

  public UserStatus getStatus() {
    return status;
  }

  public void setStatus(final UserStatus status) {
    this.status = status;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof User)) {
      return false;
    }
    User that = (User) o;
    return Objects.equals(userId, that.userId) && Objects.equals(source, that.source);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userId, source);
  }

  @Override
  public String toString() {
    return source + ":" + userId;
  }
}
