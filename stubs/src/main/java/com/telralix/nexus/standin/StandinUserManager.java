/*
 * Stand-in host: an in-memory user source (local, LDAP or SAML users).
 */
package com.telralix.nexus.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;

/**
 * The users of one source, with their passwords. The principals of its users carry
 * {@link #getPrincipalRealmName()}.
 */
public class StandinUserManager
    implements UserManager
{
  private final String source;

  private final String authenticationRealmName;

  private final String principalRealmName;

  private volatile boolean configured;

  private final Map<String, User> users = new ConcurrentHashMap<>();

  private final Map<String, String> passwords = new ConcurrentHashMap<>();

  public StandinUserManager(final String source,
                            final String authenticationRealmName,
                            final String principalRealmName,
                            final boolean configured)
  {
    this.source = source;
    this.authenticationRealmName = authenticationRealmName;
    this.principalRealmName = principalRealmName;
    this.configured = configured;
  }

  /**
   * Adds the users of a setting's entries: "id:password[:disabled]".
   */
  public StandinUserManager withUsers(final List<String> entries) {
    for (String entry : entries) {
      String[] parts = entry.split(":");
      UserStatus status = parts.length > 2 ? UserStatus.valueOf(parts[2]) : UserStatus.active;
      addUser(new User(parts[0], source, parts[0], status), parts.length > 1 ? parts[1] : null);
    }
    return this;
  }

  @Override
  public String getSource() {
    return source;
  }

  @Override
  public String getAuthenticationRealmName() {
    return authenticationRealmName;
  }

  public String getPrincipalRealmName() {
    return principalRealmName;
  }

  @Override
  public boolean isConfigured() {
    return configured;
  }

  public void setConfigured(final boolean configured) {
    this.configured = configured;
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    User user = users.get(userId);
    if (user == null) {
      throw new UserNotFoundException(userId);
    }
    return user;
  }

  /**
   * Adds the user unless one with its id exists; returns the user now held.
   */
  @Override
  public User addUser(final User user, final String password) {
    User held = users.putIfAbsent(user.getUserId(), user);
    if (held != null) {
      return held;
    }
    if (password != null) {
      passwords.put(user.getUserId(), password);
    }
    return user;
  }

  public boolean removeUser(final String userId) {
    passwords.remove(userId);
    return users.remove(userId) != null;
  }

  /**
   * True when the user exists, is active and has this password.
   */
  public boolean checkPassword(final String userId, final String password) {
    User user = users.get(userId);
    return user != null && user.getStatus().isActive() && password != null && password.equals(passwords.get(userId));
  }
}
