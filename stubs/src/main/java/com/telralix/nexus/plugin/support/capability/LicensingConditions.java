/*
 * Stand-in for the host's API (the repository manager cannot be had here): conditions on the licence. The stand-in licence service refuses every feature, so licenseIsValid never holds.
 */
package com.telralix.nexus.plugin.support.capability;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.nexus.plugins.capabilities.Condition;

public class LicensingConditions
{
  public Condition licenseIsValid(final AbstractNexusFeature feature) {
    return () -> false;
  }
}
