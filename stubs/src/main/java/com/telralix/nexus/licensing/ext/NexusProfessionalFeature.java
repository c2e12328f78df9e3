/*
 * Stand-in for the host's API (the repository manager cannot be had here): the professional feature that licensed sub-features register with.
 */
package com.telralix.nexus.licensing.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class NexusProfessionalFeature
    extends AbstractNexusFeature
{
  private final List<AbstractNexusFeature> subFeatures = new CopyOnWriteArrayList<>();

  public void registerSubFeature(final AbstractNexusFeature feature) {
    subFeatures.add(feature);
  }

  @Override
  public String getId() {
    return "professional";
  }

  @Override
  public String getName() {
    return "Professional";
  }

  @Override
  public String getDescription() {
    return "Professional features";
  }

  @Override
  public String getShortName() {
    return "Pro";
  }
}
