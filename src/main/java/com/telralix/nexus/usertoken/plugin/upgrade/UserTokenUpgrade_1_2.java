/*
 * Upgrades the user token model from 1.1 to 1.2 by replacing the username index on the user token
 * record class with a non-unique index of the same name, so distinct tokens may share a username.
 * It runs after the security model reaches 1.1 with a checkpoint.
 */
package com.telralix.nexus.usertoken.plugin.upgrade;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;

/**
 * Migration of User Tokens to add a non-unique index on username since two users can conflict on lower case name and use the same
 * username with different case
 *
 */
@Named
@Singleton
@Upgrades(model = UserTokenModel.NAME, from = "1.1", to = "1.2")
@DependsOn(model = "security", version = "1.1", checkpoint = true)
public class UserTokenUpgrade_1_2
    extends DatabaseUpgradeSupport
{
  private static final String DB_CLASS = new OClassNameBuilder().prefix(UserTokenModel.NAME)
      .type("record").build();

  private static final String DROP_OLD_USERNAME_INDEX_QUERY = "DROP INDEX usertoken_record_username_idx";

  /**
   * NOTUNIQUE lets several records carry an equal username value.
   */
  private static final String CREATE_NEW_USERNAME_INDEX_QUERY =
      String.format("CREATE INDEX usertoken_record_username_idx ON %s (username) NOTUNIQUE", DB_CLASS);

  private final Provider<DatabaseInstance> securityDatabaseInstance;

  @Inject
  public UserTokenUpgrade_1_2(@Named("security") final Provider<DatabaseInstance> securityDatabaseInstance) {
    this.securityDatabaseInstance = Preconditions.checkNotNull(securityDatabaseInstance);
  }

  @Override
  public void apply() {
    withDatabaseAndClass(securityDatabaseInstance, DB_CLASS, (db, type) -> {
      // The index is dropped before it is recreated because the new index reuses the same name,
      // usertoken_record_username_idx.
      db.command(new OCommandSQL(DROP_OLD_USERNAME_INDEX_QUERY)).execute();
      db.command(new OCommandSQL(CREATE_NEW_USERNAME_INDEX_QUERY)).execute();
    });
  }
}
