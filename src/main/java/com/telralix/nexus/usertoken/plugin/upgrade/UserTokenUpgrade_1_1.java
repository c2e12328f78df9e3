/*
 * Upgrades the user token records in the security database from model 1.0 to 1.1 by folding every
 * username to lowercase. The work runs as two callbacks on the same database. The first deletes
 * case-insensitive duplicates, keeping the record with the newest created date. The second
 * lowercases what remains. The duplicate pass comes first so that, once lowercased, each name sits
 * on a single record. The step runs after the security model reaches 1.0 with a checkpoint.
 */
package com.telralix.nexus.usertoken.plugin.upgrade;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocument;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import java.util.List;
import java.util.stream.Collectors;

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
 * Migration of User Tokens by converting all user names to lowercase.
 *
 */
@Named
@Singleton
@Upgrades(model = UserTokenModel.NAME, from = "1.0", to = "1.1")
@DependsOn(model = "security", version = "1.0", checkpoint = true)
public class UserTokenUpgrade_1_1
    extends DatabaseUpgradeSupport
{
  private static final String DB_CLASS = new OClassNameBuilder().prefix(UserTokenModel.NAME)
      .type("record").build();

  private static final String QUERY = String.format("UPDATE %s SET username = username.toLowerCase()", DB_CLASS);

  /**
   * Lowercases each username, counts rows per lowercase name and returns, in column u, the names
   * counted more than once; e.g. tokens Bob and bob yield one row, bob.
   */
  private static final String QUERY_HAS_DUPLICATES = String.format(
      "SELECT u FROM (SELECT u, count(*) as C FROM (SELECT username.toLowerCase() as u FROM %s) GROUP BY u) WHERE C > 1",
      DB_CLASS);

  private static final String QUERY_FIND_DUPLICATES = String
      .format("SELECT username FROM %s WHERE username.toLowerCase() = ? ORDER BY created DESC", DB_CLASS);

  private static final String QUERY_REMOVE_DUPLICATE = String.format("DELETE FROM %s WHERE username IN ?", DB_CLASS);

  private final Provider<DatabaseInstance> securityDatabaseInstance;

  @Inject
  public UserTokenUpgrade_1_1(@Named("security") final Provider<DatabaseInstance> securityDatabaseInstance) {
    this.securityDatabaseInstance = Preconditions.checkNotNull(securityDatabaseInstance);
  }

  @Override
  public void apply() {
    withDatabaseAndClass(securityDatabaseInstance, DB_CLASS, (db, type) -> {
      // check for duplicate usernames, remove all but the record with the most recent created date
      List<String> names = execute(db, QUERY_HAS_DUPLICATES, "u");
      names.forEach(name -> {
        List<String> duplicates = execute(db, QUERY_FIND_DUPLICATES, "username", name);
        // The first entry is the newest by created date, so subList(1, size) keeps it and deletes
        // the rest; with tokens Bob (newer) and bob (older), only bob is passed to the IN delete.
        db.command(new OCommandSQL(QUERY_REMOVE_DUPLICATE)).execute(duplicates.subList(1, duplicates.size()));
      });
    });
    withDatabaseAndClass(securityDatabaseInstance, DB_CLASS, (db, type) -> {
      // convert all usernames to lowercase
      int updates = db.command(new OCommandSQL(QUERY)).execute();
      if (updates > 0) {
        log.info("Updated {} user tokens converting names to lowercase.", updates);
      }
    });
  }

  /**
   * Runs the query with positional arguments and reads one field of each resulting document as a
   * String.
   */
  private static List<String> execute(ODatabaseDocument db, String query, String field, Object... args) {
    List<ODocument> nameDocuments = db.command(new OCommandSQL(query)).execute(args);
    return nameDocuments.stream().map(o -> (String) o.field(field, String.class)).collect(Collectors.toList());
  }
}
