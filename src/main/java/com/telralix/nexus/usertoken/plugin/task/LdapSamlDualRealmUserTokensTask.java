package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;

import java.util.Arrays;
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
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil.LDAP_REALM_NAME;
import static com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil.SAML_REALM_NAME;

/**
 * User token maintenance task for transforming any users found to have dual realm entries LDAP and SAML into user
 * tokens only in their correct realm.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@ConditionalOnEdition(pro = true)
@TaskLogging(TaskLogType.BOTH)
public class LdapSamlDualRealmUserTokensTask
    extends LdapSamlUserTokensTask
    implements Task, Cancelable
{
  /**
   * Throws if the LDAP or SAML user manager is missing, because the base class resolves both at
   * construction.
   */
  @Autowired
  public LdapSamlDualRealmUserTokensTask(final UserTokenStore userTokenStore, final SecuritySystem securitySystem)
      throws NoSuchUserManagerException
  {
    super(userTokenStore, securitySystem);
  }

  @Override
  public String getMessage() {
    return "Transforms LDAP-SAML dual-realm user tokens into single-realm user tokens";
  }

  @Override
  public Object execute() throws Exception {
    // Both flags are read once before paging starts, so a configuration change during the run does
    // not affect its choices.
    boolean samlConfigured = samlUserManager.isConfigured();
    boolean ldapConfigured = ldapUserManager.isConfigured();

    log.info("Beginning user token migration. LDAP Configured:{}, SAML Configured:{}", ldapConfigured, samlConfigured);

    try (ProgressLogIntervalHelper progressLogger = new ProgressLogIntervalHelper(log, INTERVAL_IN_SECONDS)) {
      int pageNumber = 0;

      Collection<UserTokenRecord> userTokenRecords;

      // Pages are read until one comes back short. For example, 2500 records are read as 1000,
      // 1000 and 500, and exactly 2000 records need a third, empty read.
      do {
        int deletedBefore = deleted.get();
        // a full page means there may be more records to fetch
        userTokenRecords = userTokenStore.recordsPaginated(pageNumber, PAGE_SIZE);

        // processed counts every record on the page, not only the dual-realm ones.
        processed.getAndAdd(userTokenRecords.size());

        // Only records whose principals name exactly the LDAP and SAML realms are acted on.
        List<UserTokenRecord> ldapSamlUserTokenRecords = getLdapSamlDualRealmUserTokenRecords(userTokenRecords);

        for (UserTokenRecord referenceUserTokenRecord : ldapSamlUserTokenRecords) {
          // Cancellation is checked per record, so records already moved or deleted before a
          // cancel keep their changes.
          CancelableHelper.checkCancellation();

          // These checks keep the record from being moved into a realm where the user already
          // holds a token.
          boolean hasSamlToken = hasSamlToken(referenceUserTokenRecord.getUserName());
          boolean hasLdapToken = hasLdapToken(referenceUserTokenRecord.getUserName());

          // prefer SAML if configured
          if (samlConfigured && !hasSamlToken) {
            // The SAML cache entry is filled from LDAP before the token moves to SAML. A failure
            // there is only logged and does not stop the move.
            cacheSamlUser(referenceUserTokenRecord.getUserName());

            updateToken(referenceUserTokenRecord, SAML_REALM_NAME);
          }
          // otherwise fall back to LDAP when the user has no LDAP token yet
          else if (!hasLdapToken) {
            // Reached when SAML is not configured or the user already has a SAML token.
            updateToken(referenceUserTokenRecord, LDAP_REALM_NAME);
          }
          else {
            log.warn("Unable to migrate {}. {}",
                referenceUserTokenRecord.getUserName(),
                unableToMigrateMessage(ldapConfigured, samlConfigured, hasLdapToken, hasSamlToken));
            // The dual-realm record is removed when neither realm can take it.
            deleteToken(referenceUserTokenRecord);
          }

          progressLogger.info("Processed {} tokens, updated {} tokens, removed {} tokens",
              processed, modified, deleted);
        }

        // Records deleted from this page let later ones move up into it, so the page is read again
        // and its remaining records, already counted, are taken off processed.
        int deletedFromPage = deleted.get() - deletedBefore;
        if (deletedFromPage == 0) {
          pageNumber++;
        }
        else {
          processed.getAndAdd(deletedFromPage - userTokenRecords.size());
        }
      }
      while (userTokenRecords.size() == PAGE_SIZE);
    }
    // The task produces no result value.
    return null;
  }

  /**
   * Determine the appropriate message describing the condition from which a user token will not be transformed.
   * @return appropriate message
   */
  private static String unableToMigrateMessage(final boolean hasLdapConfigured, final boolean hasSamlConfigured, boolean hasLdapToken, boolean hasSamlToken) {
    // This is the default text. The both-tokens case is tested first because it explains the
    // outcome whatever the configuration.
    String retval = "Neither SAML nor LDAP realms are configured.";

    if (hasLdapToken && hasSamlToken) {
      retval = "User has existing tokens in both LDAP and SAML.";
    }
    else if (hasSamlConfigured && !hasLdapConfigured) {
      retval = "User has existing token in SAML, and LDAP is not configured.";
    }
    else if (!hasSamlConfigured && hasLdapConfigured) {
      retval = "User has existing token in LDAP, and SAML is not configured.";
    }

    return retval;
  }


  /**
   * Locate all userTokenRecords with LDAP and SAML Realms
   * @param userTokenRecords records to examine
   * @return list of userTokenRecords with LDAP and SAML
   */
  private static List<UserTokenRecord> getLdapSamlDualRealmUserTokenRecords(
      final Collection<UserTokenRecord> userTokenRecords)
  {
    // The size check excludes records with a third realm even when they contain both names.
    return userTokenRecords.stream()
        .filter(userTokenRecord -> userTokenRecord.getPrincipals().getRealmNames().size() == 2)
        .filter(userTokenRecord -> userTokenRecord.getPrincipals().getRealmNames()
            .containsAll(Arrays.asList(LDAP_REALM_NAME, SAML_REALM_NAME)))
        .collect(Collectors.toList());
  }
}
