/*
 * Stand-in for the host's API (the repository manager cannot be had here): realm helpers of the anonymous-access settings.
 */
package org.sonatype.nexus.security.anonymous;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.user.UserManager;

public final class AnonymousHelper
{
  private AnonymousHelper() {
  }

  /**
   * The realms that authenticate the users of the given user managers.
   */
  public static List<String> getAuthenticationRealms(final List<UserManager> userManagers) {
    return userManagers.stream()
        .map(UserManager::getAuthenticationRealmName)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());
  }
}
