package com.telralix.nexus.usertoken.plugin.upgrade;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;

/**
 * Intentionally do-nothing upgrade step. This will cause an upgrade checkpoint to occur thus establishing a backup.
 */
@Named
@Singleton
@Upgrades(model = UserTokenModel.NAME, from = "1.2", to = "1.3")
@DependsOn(model = "security", version = "1.2", checkpoint = true)
public class UserTokenUpgrade_1_3 extends DatabaseUpgradeSupport
{
  /**
   * Empty on purpose. The checkpoint declared on security 1.2 still runs, giving a backup point
   * before later steps.
   */
  @Override
  public void apply() throws Exception {
    // do nothing, intentional checkpoint
  }
}
