/*
 * Stand-in for the host's API (the repository manager cannot be had here): identifies a plug-in by its Maven coordinates.
 */
package org.sonatype.nexus.plugin;

import static com.google.common.base.Preconditions.checkNotNull;

public class PluginIdentity
{
  private final String groupId;

  private final String artifactId;

  public PluginIdentity(final String groupId, final String artifactId) throws Exception {
    this.groupId = checkNotNull(groupId);
    this.artifactId = checkNotNull(artifactId);
  }

  public String getCoordinates() {
    return groupId + ":" + artifactId;
  }
}
