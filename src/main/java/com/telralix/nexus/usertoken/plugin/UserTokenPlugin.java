/*
 * Registers the plugin's identity under its group and artifact coordinates at startup. It also
 * holds the shared prefixes the plugin uses for configuration keys, REST paths and permissions.
 */
package com.telralix.nexus.usertoken.plugin;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * User-Token plugin.
 */
@Named
@EagerSingleton
public class UserTokenPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "usertoken";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-usertoken-plugin";

  /**
   * Left unclosed on purpose: EncodingStrategyProvider appends ".encodingStrategyProvider" and
   * ".strategy}" to form ${usertoken.encodingStrategyProvider.strategy}.
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${usertoken";

  @NonNls
  public static final String REST_PREFIX = "/usertoken";

  @NonNls
  public static final String PERMISSION_PREFIX = "nexus:usertoken:";

  @Inject
  public UserTokenPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
