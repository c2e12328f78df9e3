/*
 * Stand-in for the host's API (the repository manager cannot be had here): a UI contributor for a plug-in.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class UiContributorSupport
    implements UiContributor
{
  private final String coordinates;

  protected UiContributorSupport(final PluginIdentity plugin) {
    this.coordinates = checkNotNull(plugin).getCoordinates();
  }

  @Override
  public UiContribution contribute(final boolean develop) {
    int i = coordinates.indexOf(':');
    return new UiContributionBuilder(this, coordinates.substring(0, i), coordinates.substring(i + 1)).build(develop);
  }
}
