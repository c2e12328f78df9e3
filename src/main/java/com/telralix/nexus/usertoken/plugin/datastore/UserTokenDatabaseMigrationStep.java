/*
 * Works directly on the JDBC connection and returns early when the table is absent. Otherwise it
 * drops up to three named constraints, re-adds the name_code primary key if no index of that name
 * is found, and then ensures the user_name index. The IF EXISTS and IF NOT EXISTS clauses let
 * these statements run again on a table that already has the target shape.
 */
package com.telralix.nexus.usertoken.plugin.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.sql.Connection;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Repeatable step that resets the constraints and the user name index of the "user_token" table, when it exists.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenDatabaseMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{

  private static final String TABLE_NAME = "USER_TOKEN";

  /**
   * Drops both primary key names and the unique key on name_code, so no key constraint is left
   * before the single primary key is added.
   */
  private static final String DROP_CONSTRAINTS_STATEMENT = "" +
      "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS pk_user_token_user_name;" +
      "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS pk_user_token_name_code;" +
      "ALTER TABLE user_token DROP CONSTRAINT IF EXISTS uk_user_token_name_code;";

  private static final String ADD_PK_STATEMENT = "" +
      "ALTER TABLE user_token ADD CONSTRAINT pk_user_token_name_code PRIMARY KEY (name_code);";

  private static final String ADD_INDEX_STATEMENT = "" +
      "CREATE INDEX IF NOT EXISTS idx_user_token_user_name ON user_token(user_name);";

  @Override
  public void migrate(final Connection connection) throws Exception {
    if (!tableExists(connection, TABLE_NAME)) {
      log.info("Table {} does not exists. Upgrade step will be ignored.", TABLE_NAME);
      return;
    }

    runStatement(connection, DROP_CONSTRAINTS_STATEMENT);

    // ADD_PK_STATEMENT has no IF NOT EXISTS clause, so this check keeps it from running when an
    // index with the key's name is already present.
    if (!indexExists(connection, "pk_user_token_name_code")) {
      runStatement(connection, ADD_PK_STATEMENT);
    }

    // Runs on every pass; the IF NOT EXISTS clause makes it do nothing when the index is already
    // there.
    runStatement(connection, ADD_INDEX_STATEMENT);

    log.info("Table schema of {} has been updated.", TABLE_NAME);
  }

  @Override
  public Integer getChecksum() {
    return 1;
  }

}
