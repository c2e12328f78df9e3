/*
 * Stand-in for the host's API (the repository manager cannot be had here): the capability registry as booters see it.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface CapabilityRegistry
{
  boolean contains(CapabilityType type);

  void add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties) throws Exception;
}
