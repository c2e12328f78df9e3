/*
 * Stand-in for the host's API (the repository manager cannot be had here): what the registry knows of one capability.
 */
package org.sonatype.nexus.capability;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public interface CapabilityContext
{
  CapabilityIdentity id();

  CapabilityType type();

  CapabilityDescriptor descriptor();

  boolean isEnabled();

  boolean isActive();

  String notes();

  Map<String, String> properties();
}
