/*
 * Stand-in for the host's API (the repository manager cannot be had here): conditions a capability's activation can combine.
 */
package com.telralix.nexus.plugin.support.capability;

import java.util.Arrays;

import org.sonatype.nexus.plugins.capabilities.Condition;

public class Conditions
{
  public LogicalConditions logical() {
    return new LogicalConditions();
  }

  public CapabilityConditions capabilities() {
    return new CapabilityConditions();
  }

  public static class LogicalConditions
  {
    public Condition and(final Condition... conditions) {
      return () -> Arrays.stream(conditions).allMatch(Condition::isSatisfied);
    }
  }

  public static class CapabilityConditions
  {
    /**
     * The registry passivates a capability while it updates it and activates it again after; this
     * condition holds outside such an update.
     */
    public Condition passivateCapabilityDuringUpdate() {
      return () -> true;
    }
  }
}
