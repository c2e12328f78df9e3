/*
 * Stand-in for the host's API (the repository manager cannot be had here): typed reads of system properties.
 */
package org.sonatype.nexus.util;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  public static boolean getBoolean(final String key, final boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
