/*
 * Stand-in for the host's API (the repository manager cannot be had here): the validators that capability descriptors build on.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class Validators
{
  private final Provider<CapabilityRegistry> registry;

  @Inject
  public Validators(final Provider<CapabilityRegistry> registry) {
    this.registry = checkNotNull(registry);
  }

  public CapabilityValidators capability() {
    return new CapabilityValidators();
  }

  public class CapabilityValidators
  {
    /**
     * Refuses a capability of the type while one exists.
     */
    public Validator uniquePer(final CapabilityType type) {
      return properties -> registry.get().contains(type)
          ? Optional.of("Only one capability of type '" + type + "' can be created")
          : Optional.empty();
    }
  }
}
