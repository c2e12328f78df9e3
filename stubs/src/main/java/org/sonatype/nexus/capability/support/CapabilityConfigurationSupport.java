/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of capability configurations.
 */
package org.sonatype.nexus.capability.support;

import java.util.Map;

public abstract class CapabilityConfigurationSupport
{
  protected static boolean parseBoolean(final String value, final boolean defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
  }

  public abstract Map<String, String> asMap();
}
