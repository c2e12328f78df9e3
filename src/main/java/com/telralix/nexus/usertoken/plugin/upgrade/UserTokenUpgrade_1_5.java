/*
 * Decides during the usertoken 1.4 to 1.5 upgrade whether any user token needs fixing, and if so
 * schedules a task to fix it. apply calls hasDualRealmTokens, which reads the security database's
 * api_key records for the User-Token-Realm domain one page at a time. Each document is turned into
 * a user token record by toUserTokenRecord, which uses deserializePrincipals, and is then tested
 * with LdapSamlDualRealmUserTokensUtil.isLdapAndSamlRealm. A single match stops the scan and leads
 * to scheduleTask; otherwise apply only logs.
 */
package com.telralix.nexus.usertoken.plugin.upgrade;

import com.google.common.collect.ImmutableMap;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.internal.UserTokenStoreImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient.OrientUserTokenRecord;
import com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * @see LdapSamlDualRealmUserTokensUtil
 */
@Named
@Singleton
@Upgrades(model = "usertoken", from = "1.4", to = "1.5")
@DependsOn(model = "security", version = "1.3", checkpoint = true)
public class UserTokenUpgrade_1_5 extends DatabaseUpgradeSupport
{
  private static final String P_DOMAIN = "domain";

  private static final String P_PRINCIPALS = "principals";

  private static final String P_API_KEY = "api_key";

  private static final String P_CREATED = "created";

  private static final String DB_API_KEY_CLASS = new OClassNameBuilder()
      .type("api_key")
      .build();

  /**
   * Ordering by creation time keeps the rows in a fixed order, so consecutive SKIP/LIMIT pages
   * neither overlap nor leave rows out; the domain, skip and limit values are bound by name in
   * recordsPaginated.
   */
  private static final String GET_USER_TOKEN_API_KEY_RECORDS_PAGINATED_QUERY_STRING = String.format("SELECT FROM %s WHERE %s = :domain ORDER BY %s SKIP :skip LIMIT :limit",
      DB_API_KEY_CLASS, P_DOMAIN, P_CREATED);

  private final Provider<DatabaseInstance> securityDatabaseInstance;

  private final UpgradeTaskScheduler scheduler;

  private final TaskScheduler taskScheduler;

  @Inject
  public UserTokenUpgrade_1_5(
      @Named("security") final Provider<DatabaseInstance> securityDatabaseInstance,
      final UpgradeTaskScheduler scheduler,
      final TaskScheduler taskScheduler)
  {
    this.securityDatabaseInstance = checkNotNull(securityDatabaseInstance);
    this.scheduler = checkNotNull(scheduler);
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  @Override
  public void apply() {
    // The fix task is scheduled only when at least one affected token exists.
    if (!hasDualRealmTokens()) {
      log.info("Found no user tokens with multiple realms realms.");
      return;
    }

    scheduleTask();
  }

  private void scheduleTask() {
    log.info("Scheduling task to fix user tokens with multiple realms.");
    // The task type id must match the id of the fixing task; the configuration is passed to the
    // upgrade task scheduler rather than run here.
    scheduler.schedule(taskScheduler.createTaskConfigurationInstance("apikey.usertoken.ldapsamldualrealm.singlerealm"));
  }

  private boolean hasDualRealmTokens() {
    // A lambda cannot assign a local variable, so the result leaves the database callback through
    // this holder.
    final AtomicBoolean found = new AtomicBoolean(false);

    withDatabaseAndClass(securityDatabaseInstance, DB_API_KEY_CLASS, (db, type) -> {
      // Paging starts at 1 because recordsPaginated rejects page 0.
      int page = 1;
      final int pageSize = 1000;
      List<ODocument> userTokenApiKeyDocuments;

      do {
        // The post-increment advances to the next page, so the log lines below use page - 1 to
        // name the page just read.
        userTokenApiKeyDocuments = recordsPaginated(db, page++, pageSize);
        log.debug("Page {} contains {} records", page - 1, userTokenApiKeyDocuments.size());

        final boolean pageAffected = userTokenApiKeyDocuments.stream()
            .map(UserTokenUpgrade_1_5::toUserTokenRecord)
            .anyMatch(LdapSamlDualRealmUserTokensUtil::isLdapAndSamlRealm);

        if (pageAffected) {
          log.debug("Found user tokens containing multiple realms on page {}", page - 1);
          found.set(true);
          // Returning ends only the callback, which stops the scan at the first affected page;
          // later pages are never queried.
          return;
        }
      }
      while (userTokenApiKeyDocuments.size() == pageSize);
    });

    return found.get();
  }

  private static List<ODocument> recordsPaginated(final ODatabaseDocumentTx db, final int page, final int pageSize) {
    checkArgument(page > 0, "page must be greater than 0");
    checkArgument(pageSize > 0, "page size must be greater than 0");

    // The offset is worked out from the 1-based page: page 3 with pageSize 1000 gives skip 2000
    // and limit 1000.
    final Map<String, Object> queryParams = ImmutableMap.of(
        P_DOMAIN, "User-Token-Realm",
        "skip", (page - 1) * pageSize,
        "limit", pageSize
    );

    return db
        .command(new OCommandSQL(GET_USER_TOKEN_API_KEY_RECORDS_PAGINATED_QUERY_STRING))
        .execute(queryParams);
  }

  private static UserTokenRecord toUserTokenRecord(final ODocument apiKeyUserTokenDocument) {
    // Principals are stored as Java-serialized bytes, the api_key as an encoded string that
    // UserTokenStoreImpl.decode turns back into a token, and created as epoch milliseconds.
    final PrincipalCollection principals = deserializePrincipals(apiKeyUserTokenDocument.field(P_PRINCIPALS));
    final UserToken userToken = UserTokenStoreImpl.decode(((String) apiKeyUserTokenDocument.field(P_API_KEY)).toCharArray());
    final Date created = new Date((Long) apiKeyUserTokenDocument.field(P_CREATED));

    return new OrientUserTokenRecord(principals, userToken, created);
  }


  private static PrincipalCollection deserializePrincipals(byte[] bytes) {
    try (final ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
      return (PrincipalCollection) new ObjectInputStream(bais).readObject();
    }
    catch (final IOException | ClassNotFoundException e) {
      // Checked failures are wrapped in an unchecked exception so this method can be used inside
      // the stream mapping in hasDualRealmTokens.
      throw new RuntimeException(e);
    }
  }
}
