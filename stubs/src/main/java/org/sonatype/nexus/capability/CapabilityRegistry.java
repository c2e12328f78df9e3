/*
 * Stand-in for the host's API (the repository manager cannot be had here): the capability registry.
 */
package org.sonatype.nexus.capability;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

public interface CapabilityRegistry
{
  Collection<? extends CapabilityReference> get(Predicate<CapabilityReference> filter);

  CapabilityReference get(CapabilityIdentity id);

  CapabilityReference update(CapabilityIdentity id, boolean enabled, String notes, Map<String, String> properties)
      throws Exception;

  CapabilityReference enable(CapabilityIdentity id) throws Exception;

  CapabilityReference disable(CapabilityIdentity id) throws Exception;
}
