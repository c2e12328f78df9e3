/*
 * Stand-in for the host's API (the repository manager cannot be had here): a licensed feature.
 */
package com.telralix.nexus.licensing.ext;

public abstract class AbstractNexusFeature
{
  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getShortName();

  @Override
  public String toString() {
    return getId();
  }
}
