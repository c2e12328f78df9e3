/*
 * Declares the user token plugin's documentation bundle as an injectable singleton that only
 * forwards the injected plugin to its base class.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.rest.NexusDocumentationBundleSupport;

@Named
@Singleton
public class NexusDocumentationBundleImpl
    extends NexusDocumentationBundleSupport
{
  @Inject
  public NexusDocumentationBundleImpl( final UserTokenPlugin plugin )
  {
    super(plugin);
  }
}
