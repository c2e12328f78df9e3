/*
 * Provides the shared state and steps for tasks that move user tokens between the LDAP and SAML
 * realms. The constructor looks up the SAML and LDAP user managers once. A subclass then pages
 * through the token store, uses hasLdapToken and hasSamlToken to see whether a user already has a
 * token in either realm, rebinds a record to one realm with updateToken, or removes it with
 * deleteToken. cacheSamlUser copies the LDAP user into the SAML user manager before a rebind to
 * SAML. The processed, modified and deleted counters feed the progress log lines.
 */
package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.NoSuchUserManagerException;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil.LDAP_REALM_NAME;
import static com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensUtil.SAML_REALM_NAME;

/**
 * Base class for LDAP/SAML user token maintenance tasks
 */
public abstract class LdapSamlUserTokensTask
    extends TaskSupport
{
  /**
   * Records requested per page. The dual-realm task loops while a page comes back full, so with
   * 2000 records it reads pages 0 and 1 in full, then an empty page 2, and stops.
   */
  protected static final int PAGE_SIZE = 1000;

  /**
   * Seconds between progress log lines written through ProgressLogIntervalHelper.
   */
  protected static final int INTERVAL_IN_SECONDS = 60;

  protected static final String SAML_USER_SOURCE = "SAML";

  protected static final String LDAP_USER_SOURCE = "LDAP";

  /**
   * Exceptions from failed SAML cache creation. Throwable does not override equals, so each
   * failure is a separate entry even when the messages match.
   */
  protected final Set<Exception> shownUserLookupExceptions = new HashSet<>();

  protected final UserTokenStore userTokenStore;

  protected final UserManager samlUserManager;

  protected final UserManager ldapUserManager;

  /**
   * The counters start at zero for each instance. The dual-realm task also lowers processed when
   * it re-reads a page after deletions, so each record is counted once.
   */
  protected AtomicInteger processed = new AtomicInteger(0);

  protected AtomicInteger modified = new AtomicInteger(0);

  protected AtomicInteger deleted = new AtomicInteger(0);

  public LdapSamlUserTokensTask(
      final UserTokenStore userTokenStore,
      final SecuritySystem securitySystem)
      throws NoSuchUserManagerException
  {
    this.userTokenStore = checkNotNull(userTokenStore);
    // getUserManager declares NoSuchUserManagerException, so construction fails if either source
    // name has no manager.
    this.samlUserManager = checkNotNull(securitySystem).getUserManager(SAML_USER_SOURCE);
    this.ldapUserManager = checkNotNull(securitySystem).getUserManager(LDAP_USER_SOURCE);
  }

  protected boolean updateToken(
      final UserTokenRecord existingUserTokenRecord,
      final String targetRealm)
  {
    // By default a failed update removes the record instead of leaving a dual-realm token behind.
    return updateToken(existingUserTokenRecord, targetRealm, true);
  }

  protected boolean updateToken(
      final UserTokenRecord existingUserTokenRecord,
      final String targetRealm,
      final boolean deleteTokenOnFailure)
  {
    try {
      // The new collection holds only the user name under the target realm, which makes the token
      // single-realm; the record's other realm entries are not carried over.
      SimplePrincipalCollection principals = new SimplePrincipalCollection();
      principals.add(existingUserTokenRecord.getUserName(), targetRealm);

      userTokenStore.update(existingUserTokenRecord, principals);

      log.info("Migrated user token for {} to {}",
          existingUserTokenRecord.getPrincipals().getPrimaryPrincipal(), targetRealm);

      modified.incrementAndGet();

      return true;
    }
    catch (Exception e) { // NOSONAR
      log.error("Unable to move token for user {} to {}. Removing token.",
          existingUserTokenRecord.getUserName(),
          targetRealm,
          e);

      // When the flag is false the record is left unchanged and only the false result shows the
      // failure.
      if (deleteTokenOnFailure) {
        deleteToken(existingUserTokenRecord);
      }

      return false;
    }
  }

  protected void deleteToken(final UserTokenRecord existingUserTokenRecord) {
    // removes all tokens for the record's principals and counts them as deleted
    deleted.addAndGet(userTokenStore.remove(existingUserTokenRecord.getPrincipals()));
  }

  protected void cacheSamlUser(final String userId) {
    try {
      // The user is read from LDAP and added to the SAML manager with a null password. A returned
      // user equal to the input is logged as a new cache entry, and anything else as an existing
      // one.
      User user = ldapUserManager.getUser(userId);

      if (user.equals(samlUserManager.addUser(user, null))) {
        log.info("Created SAML cache for {}", userId);
      }
      else {
        log.debug("Existing SAML cache for {}", userId);
      }
    }
    catch (UserNotFoundException e) {
      // A user missing from LDAP is logged but not added to shownUserLookupExceptions, and the
      // calling task still rebinds the token.
      log.warn("Unable to locate user {} in the LDAP servers. User token will have no roles", userId);
    }
    catch (Exception e) {
      log.warn("Unable to create SAML cache for user {}. User token will have no associated permissions" +
          " until user logs in", userId);
      shownUserLookupExceptions.add(e);
    }
  }

  /**
   * Determine whether or not an LDAP token exists for a user
   * @param userName the user to check
   * @return whether the user has a token in the LDAP realm
   */
  protected boolean hasLdapToken(String userName) {
    // Looks up by user name and realm name; a null from the store means that user has no token in
    // the LDAP realm.
    return userTokenStore.get(userName, LDAP_REALM_NAME) != null;
  }

  /**
   * Determine whether or not an SAML token exists for a user
   * @param userName the user to check
   * @return whether the user has a token in the SAML realm
   */
  protected boolean hasSamlToken(String userName) {
    // Same lookup as hasLdapToken but for SamlRealm. The dual-realm task checks it before caching
    // the user and rebinding to SAML.
    return userTokenStore.get(userName, SAML_REALM_NAME) != null;
  }
}
