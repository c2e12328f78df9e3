/*
 * Contributes the user token plugin's UI as a singleton. It passes the injected plugin to
 * UiContributorSupport, which provides all of this class's behaviour.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

/**
 * {@link UiContributorSupport} implementation.
 */
@Named
@Singleton
public class UiContributorImpl
    extends UiContributorSupport
{
  @Inject
  public UiContributorImpl(final UserTokenPlugin plugin) {
    super(plugin);
  }
}
