/*
 * Stand-in for the host's API (the repository manager cannot be had here): a capability held by the registry.
 */
package org.sonatype.nexus.capability;

public interface CapabilityReference
{
  CapabilityContext context();
}
