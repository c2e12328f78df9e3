/*
 * Stand-in for the host's API (the repository manager cannot be had here): null-safe String.format.
 */
package org.sonatype.sisu.goodies.common;

public final class SimpleFormat
{
  private SimpleFormat() {
  }

  public static String format(final String format, final Object... args) {
    return String.format(format, args);
  }
}
