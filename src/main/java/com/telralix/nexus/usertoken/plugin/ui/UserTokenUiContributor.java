/*
 * Registers the plugin's UI contribution as a singleton, built from this contributor, the group id
 * and ARTIFACT_ID.
 */
package com.telralix.nexus.usertoken.plugin.ui;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

@Named
@Singleton
public class UserTokenUiContributor
    implements UiContributor
{
  public static final String ARTIFACT_ID = "nexus-usertoken-plugin";

  @Override
  public UiContribution contribute(final boolean develop) {
    // The develop flag is passed straight to the builder unchanged.
    return new UiContributionBuilder(this, "com.telralix.nexus.plugins", ARTIFACT_ID)
        .build(develop);
  }
}
