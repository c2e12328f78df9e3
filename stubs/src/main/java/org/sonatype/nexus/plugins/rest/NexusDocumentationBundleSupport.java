/*
 * Stand-in for the host's API (the repository manager cannot be had here): a plug-in's REST documentation bundle.
 */
package org.sonatype.nexus.plugins.rest;

import org.sonatype.nexus.plugin.PluginIdentity;
import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

public abstract class NexusDocumentationBundleSupport
    extends DocumentationBundleSupport
{
  protected NexusDocumentationBundleSupport(final PluginIdentity plugin) {
    super(plugin);
  }
}
