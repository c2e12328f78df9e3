/*
 * Registers a singleton documentation bundle for the user token plugin. It hands the injected
 * plugin to DocumentationBundleSupport, which supplies all of this class's behaviour.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

/**
 * {@link DocumentationBundleSupport} implementation.
 */
@Named
@Singleton
public class DocumentationBundleImpl
    extends DocumentationBundleSupport
{
  @Inject
  public DocumentationBundleImpl(final UserTokenPlugin plugin) {
    super(plugin);
  }
}
