/*
 * Stand-in for the host's API (the repository manager cannot be had here): builds the UI contribution of a plug-in from its coordinates.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import com.google.common.collect.ImmutableList;

public class UiContributionBuilder
{
  private final String groupId;

  private final String artifactId;

  public UiContributionBuilder(final Object owner, final String groupId, final String artifactId) {
    this.groupId = groupId;
    this.artifactId = artifactId;
  }

  public UiContributor.UiContribution build(final boolean develop) {
    String script = "static/js/" + artifactId + "-all" + (develop ? "-debug" : "-prod") + ".js";
    return new UiContributor.UiContribution(groupId + ":" + artifactId, ImmutableList.of(script));
  }
}
