/*
 * Stand-in for the host's API (the repository manager cannot be had here): token encoding helpers.
 */
package org.sonatype.nexus.util;

import java.util.Base64;

public final class Tokens
{
  private Tokens() {
  }

  public static String encodeBase64String(final byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
