/*
 * Stand-in for the host's API (the repository manager cannot be had here): a plug-in's documentation bundle.
 */
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class DocumentationBundleSupport
{
  private final PluginIdentity plugin;

  protected DocumentationBundleSupport(final PluginIdentity plugin) {
    this.plugin = checkNotNull(plugin);
  }

  public String getPluginId() {
    return plugin.getCoordinates();
  }

  public String getDescription() {
    return "Documentation of " + getPluginId();
  }
}
