/*
 * Stand-in for the host's API (the repository manager cannot be had here): adds a plug-in's capabilities when the host boots.
 */
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.Collections;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public abstract class CapabilityBooterSupport
    extends ComponentSupport
{
  /**
   * Called by the host once its capability registry is loaded.
   */
  public void handle(final CapabilityRegistry registry) throws Exception {
    boot(registry);
  }

  protected abstract void boot(CapabilityRegistry registry) throws Exception;

  /**
   * Adds a capability of the type unless one exists already.
   */
  protected void maybeAddCapability(final CapabilityRegistry registry,
                                    final CapabilityType type,
                                    final boolean enabled,
                                    final String notes,
                                    final Map<String, String> properties) throws Exception
  {
    if (!registry.contains(type)) {
      log.debug("Adding capability: {}", type);
      registry.add(type, enabled, notes, properties == null ? Collections.emptyMap() : properties);
    }
  }
}
