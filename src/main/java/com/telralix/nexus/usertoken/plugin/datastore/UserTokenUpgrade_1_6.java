/*
 * Migrates the user_token table to schema version 1.6: it drops any older primary or unique key on
 * user name or name-code, makes name_code the primary key and adds a non-unique index on
 * user_name. When the USER_TOKEN table is absent, the step only logs and changes nothing.
 */
package com.telralix.nexus.usertoken.plugin.datastore;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Optional;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

@Named
@Singleton
public class UserTokenUpgrade_1_6 extends ComponentSupport implements DatabaseMigrationStep {

  private static final String TABLE_NAME = "USER_TOKEN";

  private static final String VERSION = "1.6";

  /**
   * The IF EXISTS and IF NOT EXISTS clauses let the script run whatever mix of old constraints the
   * table has. The drops must come before the ADD, because pk_user_token_name_code may already
   * exist and a table can hold only one primary key.
   */
  private static final String STATEMENT = "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS pk_user_token_user_name;" +
      "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS pk_user_token_name_code;" +
      "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS uk_user_token_name_code;" +
      "ALTER TABLE user_token ADD CONSTRAINT pk_user_token_name_code PRIMARY KEY (name_code);" +
      "CREATE INDEX IF NOT EXISTS idx_user_token_user_name ON user_token(user_name);";

  @Override
  public Optional<String> version() {
    return Optional.of(VERSION);
  }

  @Override
  public void migrate(Connection connection) throws Exception {

    if (!tableExists(connection, TABLE_NAME)) {
      log.info("Table {} does not exists. Upgrade step will be ignored.", TABLE_NAME);
    }
    else {
      try (Statement stmt = connection.createStatement()) {
        stmt.executeUpdate(STATEMENT);
        log.info("Table schema of {} has been updated. Database schema updated to {}", TABLE_NAME, VERSION);
      }
    }
  }
}
