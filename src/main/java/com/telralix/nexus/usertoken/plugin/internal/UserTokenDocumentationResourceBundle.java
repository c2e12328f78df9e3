/*
 * Gives the User Token plugin its documentation bundle. The injected plugin goes to the support
 * base class, and the description comes from a message bundle that is created once per class.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.NexusDocumentationBundleSupport;
import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Documentation bundle for {@link UserTokenPlugin}.
 */
@Named
@Singleton
public class UserTokenDocumentationResourceBundle
    extends NexusDocumentationBundleSupport
{
  @Inject
  public UserTokenDocumentationResourceBundle(final UserTokenPlugin plugin) {
    super(plugin);
  }

  /**
   * Static, so every instance shares one message bundle, built from the Messages interface below.
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public String getDescription() {
    return messages.description();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token Plugin API")
    String description();
  }
}
