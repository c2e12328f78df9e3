/*
 * Stand-in for the host's API (the repository manager cannot be had here): identifies a capability in the registry.
 */
package org.sonatype.nexus.capability;

import static com.google.common.base.Preconditions.checkNotNull;

public final class CapabilityIdentity
{
  private final String id;

  public CapabilityIdentity(final String id) {
    this.id = checkNotNull(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityIdentity && id.equals(((CapabilityIdentity) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
