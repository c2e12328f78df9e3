/*
 * Stand-in for the host's API (the repository manager cannot be had here): a plug-in's static security resource, named after its artifact.
 */
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;
import org.sonatype.security.realms.tools.StaticSecurityResource;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class StaticSecurityResourceSupport
    implements StaticSecurityResource
{
  private final PluginIdentity plugin;

  protected StaticSecurityResourceSupport(final PluginIdentity plugin) {
    this.plugin = checkNotNull(plugin);
  }

  @Override
  public String getResourcePath() {
    String coordinates = plugin.getCoordinates();
    return "/META-INF/" + coordinates.substring(coordinates.indexOf(':') + 1) + "-security.xml";
  }
}
