/*
 * Stand-in for the host's API (the repository manager cannot be had here): a filter over the registry's capabilities.
 */
package org.sonatype.nexus.capability;

import java.util.function.Predicate;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;

/**
 * Matches references of the set type, if any, whose descriptor is exposed unless includeNotExposed
 * was called.
 */
public class CapabilityReferenceFilterBuilder
    implements Predicate<CapabilityReference>
{
  private CapabilityType type;

  private boolean includeNotExposed;

  public static CapabilityReferenceFilterBuilder capabilities() {
    return new CapabilityReferenceFilterBuilder();
  }

  public CapabilityReferenceFilterBuilder withType(final CapabilityType type) {
    this.type = type;
    return this;
  }

  public CapabilityReferenceFilterBuilder includeNotExposed() {
    this.includeNotExposed = true;
    return this;
  }

  @Override
  public boolean test(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    if (type != null && !type.equals(context.type())) {
      return false;
    }
    return includeNotExposed || context.descriptor().isExposed();
  }
}
