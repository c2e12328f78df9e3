/*
 * Its migrate touches no tables and only writes a debug line, and getChecksum returns the constant
 * 2. The dual-realm token step names this class in its DependsOn annotation.
 */
package com.telralix.nexus.usertoken.plugin.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.sql.Connection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * No-op migration step; other steps declare a dependency on it.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenToApiKeyMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{
  /**
   * The connection is never used, so running this step leaves the database as it was.
   */
  @Override
  public void migrate(final Connection connection) throws Exception {
    log.debug("step is a no-op post 3.71");
  }

  @Override
  public Integer getChecksum() {
    return 2;
  }

}
