/*
 * Exercises the API-key-backed UserTokenStore on both databases, plus the tasks that move tokens
 * between the LDAP and SAML realms. Each test sets system properties before calling boot(),
 * because the host reads them while starting. Records go in through add(), which takes the name
 * code and the creation time from a minute offset, so time-based queries and page contents can be
 * predicted. The migration tests write a raw API key before boot, or write nothing, and then see
 * whether startup schedules the dual-realm task.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.standin.JdbcApiKeyService;
import com.telralix.nexus.standin.StandinDataStore;
import com.telralix.nexus.standin.StandinScheduler;
import com.telralix.nexus.standin.StandinSecurity;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;
import com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensTaskDescriptor;

import java.time.OffsetDateTime;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The API-key token store, the two LDAP/SAML tasks, and the scheduling of the dual-realm task.
 */
class ApiKeyTest
    extends HostTestSupport
{
  /**
   * A token's principals carry one or more of these realm names, and the lookups below name the
   * user together with its realm or realms.
   */
  static final String LOCAL = "NexusAuthenticatingRealm";

  static final String LDAP = "LdapRealm";

  static final String SAML = "SamlRealm";

  static final String DUAL = LdapSamlDualRealmUserTokensTaskDescriptor.TYPE_ID;

  static final OffsetDateTime T0 = OffsetDateTime.parse("2024-01-01T00:00:00Z");

  /**
   * Adds the same user name once under each given realm, so principals(u, LDAP, SAML) is one user
   * known to two realms. With no realms the collection is empty.
   */
  static PrincipalCollection principals(final String user, final String... realms) {
    SimplePrincipalCollection principals = new SimplePrincipalCollection();
    for (String realm : realms) {
      principals.add(user, realm);
    }
    return principals;
  }

  /**
   * The name code is the user name plus the minute, and the pass code is always "pass". For
   * example, user "u" at minute 3 gets name code "u3" and is created 3 minutes after T0.
   */
  static void add(final UserTokenStore store, final String user, final int minute, final String... realms)
      throws DuplicateUserTokenException
  {
    store.add(store.newUserTokenRecord(principals(user, realms), new UserToken(user + minute, "pass"),
        T0.plusMinutes(minute)));
  }

  @ParameterizedTest
  @ValueSource(strings = {"datastore", "orient"})
  void store(final String database) throws Exception {
    // The property must be set before boot so that each parameter value starts the host on its own
    // kind of store.
    System.setProperty("standin.database", database);
    boot();
    UserTokenStore store = get(UserTokenStore.class);
    add(store, "alice", 1, LDAP);
    add(store, "bob", 2, LOCAL);
    add(store, "carl", 3, LDAP, SAML);
    // A second token for the same user under the same realm is refused, even though its name code
    // and time differ.
    assertThrows(DuplicateUserTokenException.class, () -> add(store, "alice", 4, LDAP));

    assertEquals("alice1", store.get("alice", LDAP).getNameCode());
    assertEquals("carl3", store.get(principals("carl", LDAP, SAML)).getNameCode());
    assertEquals("bob", store.getByUserToken(new UserToken("bob2", "pass")).getUserName());
    // A correct name code with the wrong pass code finds nothing, so a lookup matches both parts.
    assertNull(store.getByUserToken(new UserToken("bob2", "wrong")));
    // The records sit at minutes 1, 2 and 3. A cutoff at minute 1 yields 2 of them, which shows
    // this query returns records created strictly after the cutoff.
    assertEquals(2, store.get(T0.plusMinutes(1)).size());
    assertEquals(2, store.recordsPaginated(0, 2).size());
    // Page 1 of size 2 starts at the third record (minute 3), so the first argument counts pages
    // rather than records.
    assertEquals("carl3", store.recordsPaginated(1, 2).iterator().next().getNameCode());

    // Update replaces the principals: the LDAP lookup then finds nothing, and the SAML lookup
    // finds the same name code.
    store.update(store.get("alice", LDAP), principals("alice", SAML));
    assertNull(store.get("alice", LDAP));
    assertEquals("alice1", store.get("alice", SAML).getNameCode());
    assertEquals(1, store.remove("alice", SAML));
    // Removing with only part of the token's realm set removes nothing, while the full principal
    // collection removes the token.
    assertEquals(0, store.remove("carl", Set.of(LDAP)));
    assertEquals(1, store.remove(principals("carl", LDAP, SAML)));
    add(store, "dave", 10, LOCAL);
    // The records left are at minutes 2 and 10. A cutoff at minute 5 removes one, the minute-2
    // record, so this removes records created before the cutoff.
    assertEquals(1, store.remove(T0.plusMinutes(5)));
    assertEquals(1, store.size());
    assertEquals(1, store.clear());
    assertEquals(0, store.size());
  }

  @Test
  void dualRealmTaskMovesTokensToOneRealm() throws Exception {
    // Users named here are the ones the LDAP side knows, which the task checks before moving
    // tokens.
    System.setProperty("standin.ldapUsers", "dora,eve,fay");
    boot();
    UserTokenStore store = get(UserTokenStore.class);
    // fay's dual-realm token, deleted from the first page, lets dora move up into it
    add(store, "fay", 3, LDAP, SAML);
    add(store, "fay", 4, SAML);
    add(store, "fay", 5, LDAP);
    // Three tokens of one user plus 997 local tokens fill the first 1000 records, so the later
    // dual-realm tokens lie past that point and the task has to go beyond the first page.
    for (int i = 0; i < 997; i++) {
      add(store, "user" + i, 10 + i, LOCAL);
    }
    add(store, "dora", 2000, LDAP, SAML);
    add(store, "eve", 2001, LDAP, SAML);
    add(store, "eve", 2002, SAML);

    get(StandinScheduler.class).run(DUAL);
    // This user has no single-realm token, so the dual-realm token becomes SAML-only and the user
    // is then known to the SAML user manager.
    assertEquals("dora2000", store.get(principals("dora", SAML)).getNameCode());
    assertNotNull(get(StandinSecurity.class).getUserManager("SAML").getUser("dora"));
    // This user already holds a SAML-only token, so the dual-realm token keeps LDAP instead.
    assertEquals("eve2001", store.get(principals("eve", LDAP)).getNameCode());
    // A user that already has both single-realm tokens loses the dual-realm one, which leaves 1002
    // of the 1003 records.
    assertNull(store.getByUserToken(new UserToken("fay3", "pass")));
    assertEquals(1002, store.size());
  }

  @Test
  void ldapToSamlTaskGivesLdapTokensTheSamlRealm() throws Exception {
    System.setProperty("standin.ldapUsers", "gina,hank");
    boot();
    UserTokenStore store = get(UserTokenStore.class);
    add(store, "gina", 1, LDAP);
    add(store, "hank", 2, LDAP);
    add(store, "hank", 3, SAML);
    add(store, "ivan", 4, LOCAL);

    get(StandinSecurity.class).getUserManager("SAML").setConfigured(false);
    get(StandinScheduler.class).run("apikey.usertoken.ldaptosamlrealm.migration");
    assertEquals("gina1", store.get("gina", LDAP).getNameCode());

    get(StandinSecurity.class).getUserManager("SAML").setConfigured(true);
    get(StandinScheduler.class).run("apikey.usertoken.ldaptosamlrealm.migration");
    // Once SAML is configured, an LDAP-only token moves to SAML. A user who already has a SAML
    // token keeps the LDAP one, and local tokens are not touched.
    assertEquals("gina1", store.get("gina", SAML).getNameCode());
    assertEquals("hank2", store.get("hank", LDAP).getNameCode());
    assertEquals("ivan4", store.get("ivan", LOCAL).getNameCode());
  }

  @Test
  void migrationStepSchedulesTheDualRealmTaskOnlyForDualRealmTokens() throws Exception {
    // The host later boots on this data directory, so the key written here is present at startup.
    System.setProperty("standin.dataDir", dataDir.toString());
    StandinDataStore dataStore = new StandinDataStore();
    dataStore.start();
    ApiKeyLowLevelService apiKeys = new JdbcApiKeyService(dataStore);
    ((JdbcApiKeyService) apiKeys).start();
    // Writes one API key in the user-token domain whose principals span LDAP and SAML, which makes
    // it the only dual-realm token.
    apiKeys.persistApiKey("User-Token-Realm", principals("dora", LDAP, SAML), "dora1:pass".toCharArray(), T0);
    dataStore.stop();

    boot();
    // Startup both schedules and runs the dual-realm task once, which leaves the token reachable
    // under SAML alone.
    assertEquals(java.util.List.of(DUAL), get(StandinScheduler.class).scheduled());
    assertEquals(java.util.List.of(DUAL), get(StandinScheduler.class).ran());
    assertEquals("dora1", get(UserTokenStore.class).get("dora", SAML).getNameCode());
  }

  @Test
  void migrationStepSchedulesNothingWithoutDualRealmTokens() throws Exception {
    // With an empty store no task is scheduled at all.
    boot();
    assertTrue(get(StandinScheduler.class).scheduled().isEmpty());
  }
}
