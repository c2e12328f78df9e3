/*
 * Decides at upgrade time whether a repair task is needed for user tokens that
 * LdapSamlDualRealmUserTokensUtil reports as having multiple realms. migrate scans the token store
 * page by page. On the first page that holds such a token, it hands a new task configuration to
 * the upgrade scheduler; otherwise it only logs. The DependsOn annotation names the no-op token
 * step as a prerequisite.
 */
package com.telralix.nexus.usertoken.plugin.datastore;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil;

import java.sql.Connection;
import java.util.Collection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.upgrade.datastore.DependsOn;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@DependsOn(UserTokenToApiKeyMigrationStep.class)
public class UserTokenLdapSamlDualRealmUserTokensMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{

  private final UserTokenStore userTokenStore;
  /**
   * Queues the task configuration that taskScheduler builds; scheduleTask uses the two together.
   */
  private final UpgradeTaskScheduler scheduler;
  private final TaskScheduler taskScheduler;

  @Autowired
  public UserTokenLdapSamlDualRealmUserTokensMigrationStep(
      final UserTokenStore userTokenStore,
      final UpgradeTaskScheduler scheduler,
      final TaskScheduler taskScheduler)
  {
    this.userTokenStore = Preconditions.checkNotNull(userTokenStore);
    this.scheduler = Preconditions.checkNotNull(scheduler);
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  @Override
  public Integer getChecksum() {
    return 1;
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    if (!hasDualRealmTokens()) {
      log.info("Found no user tokens with multiple realms realms.");
      return;
    }
    scheduleTask();
  }

  private void scheduleTask() {
    log.info("Scheduling task to fix user tokens with multiple realms.");
    // The id string selects the task type. taskScheduler builds a configuration for it, and the
    // upgrade scheduler receives that configuration.
    scheduler.schedule(taskScheduler.createTaskConfigurationInstance(
        "apikey.usertoken.ldapsamldualrealm.singlerealm"));
  }

  private boolean hasDualRealmTokens() {
    int page = 0;
    int pageSize = 1000;
    Collection<UserTokenRecord> userTokenRecords;
    // Stops at the first matching page or at the first page shorter than pageSize. With 2500
    // tokens it reads pages 0, 1 and 2 (1000, 1000 and 500 records). With exactly 2000 tokens it
    // also fetches an empty page 2 before stopping.
    do {
      userTokenRecords = userTokenStore.recordsPaginated(page++, pageSize);
      // The fetch already incremented page, so page - 1 is the page just read.
      log.debug("Page {} contains {} records", page - 1, userTokenRecords.size());
      if (LdapSamlDualRealmUserTokensUtil.hasLdapSamlDualRealmUserTokens(userTokenRecords)) {
        log.debug("Found user tokens containing multiple realms on page {}", page - 1);
        return true;
      }
    }
    while (userTokenRecords.size() == pageSize);
    return false;
  }
}
