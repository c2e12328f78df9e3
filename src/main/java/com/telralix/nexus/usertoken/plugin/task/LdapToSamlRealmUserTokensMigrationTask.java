package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.scheduling.Task;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.NoSuchUserManagerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Updates the user tokens of users that have only LDAP realm tokens and should have Saml realm tokens.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(pro = true)
@TaskLogging(TaskLogType.BOTH)
public class LdapToSamlRealmUserTokensMigrationTask
    extends LdapSamlUserTokensTask
    implements Task, Cancelable
{
  @Autowired
  public LdapToSamlRealmUserTokensMigrationTask(final UserTokenStore userTokenStore,
                                                final SecuritySystem securitySystem)
      throws NoSuchUserManagerException
  {
    super(userTokenStore, securitySystem);
  }

  @Override
  public String getMessage() {
    return "Migrates LDAP realm user tokens into SAML realm user tokens";
  }

  @Override
  public Object execute() throws Exception {
    // Configuration state is read once, so a SAML setup change during the run is not picked up
    // until the next run.
    boolean isSamlConfigured = samlUserManager.isConfigured();
    boolean isLdapConfigured = ldapUserManager.isConfigured();
    log.info("Beginning user token migration. LDAP Configured:{}, SAML Configured:{}", isLdapConfigured,
        isSamlConfigured);

    // Throttles progress output so the per-record progress call below logs at most once per
    // INTERVAL_IN_SECONDS.
    try (ProgressLogIntervalHelper progress = new ProgressLogIntervalHelper(log, INTERVAL_IN_SECONDS)) {
      int page = 0;
      do {
        // Page numbers start at 0 and pages hold 1000 records. A store holding exactly 2000
        // records takes three reads, the last one empty. The processed count includes every record
        // read, not only LDAP ones.
        Collection<UserTokenRecord> userTokenRecords = userTokenStore.recordsPaginated(page++, PAGE_SIZE);
        processed.getAndAdd(userTokenRecords.size());

        List<UserTokenRecord> ldapNoSamlRealmUserTokenRecords = getLdapNoSamlRealmUserTokenRecords(userTokenRecords);

        for (UserTokenRecord referenceUserTokenRecord : ldapNoSamlRealmUserTokenRecords) {
          // Checked once per candidate record, so cancellation stops between token updates and
          // never inside one.
          CancelableHelper.checkCancellation();

          boolean hasSamlToken = hasSamlToken(referenceUserTokenRecord.getUserName());
          // A record is left unchanged when SAML is not configured or the user already has a SAML
          // token.
          if (isSamlConfigured && !hasSamlToken) {
            cacheSamlUser(referenceUserTokenRecord.getUserName());

            // Update the LDAP token to support the SAML realm
            updateToken(referenceUserTokenRecord, "SamlRealm", false);
          }

          progress.info("Processed {} tokens, updated {} tokens, removed {} tokens", processed, modified, deleted);
        }

        // a short page means the last page has been read
        if (userTokenRecords.size() != PAGE_SIZE) {
          log.info("User token migration finished.");
          break;
        }
      }
      while (true);
    }

    return null;
  }

  /**
   * From an input of user token records, this will return a list of user token records that only support the Ldap realm
   * and not the Saml realm
   */
  private static List<UserTokenRecord> getLdapNoSamlRealmUserTokenRecords(final Collection<UserTokenRecord> userTokenRecords)
  {
    // Keeps records whose realm names include "LdapRealm" but not "SamlRealm". The names must
    // match exactly.
    return userTokenRecords.stream()
        .filter(userTokenRecord -> userTokenRecord.getPrincipals().getRealmNames().contains("LdapRealm"))
        .filter(userTokenRecord -> !userTokenRecord.getPrincipals().getRealmNames().contains("SamlRealm"))
        .collect(Collectors.toList());
  }
}
