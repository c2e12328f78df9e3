/*
 * Runs the shared store tests in the orient database mode and checks the upgrade steps the host
 * applies to an existing security database. Each upgrade test calls seed before bootEnabled, so
 * the plocal database under dataDir/security already holds the old classes, indexes and rows when
 * the host boots. After boot the test compares host.migrated(), the usernames left in
 * usertoken_record, the API keys in the User-Token-Realm domain, the username index type and the
 * StandinScheduler lists with what each seed should produce.
 */
package com.telralix.nexus.usertoken.plugin;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.telralix.nexus.standin.PrincipalsTypeHandler;
import com.telralix.nexus.standin.StandinOrientDatabase;
import com.telralix.nexus.standin.StandinScheduler;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensTaskDescriptor;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Orient mode: tokens in the OrientDB security database, and the upgrade steps 1.1 to 1.5.
 */
class OrientTest
    extends TokenStoreTestSupport
{
  /**
   * The task type id that the second upgrade test expects to be both scheduled and run.
   */
  static final String DUAL = LdapSamlDualRealmUserTokensTaskDescriptor.TYPE_ID;

  @Override
  void selectDatabase() {
    // TokenStoreTestSupport.bootEnabled calls this before every boot, and stopHost clears the
    // property along with the other standin. keys.
    System.setProperty("standin.database", "orient");
  }

  /**
   * A security database as version 1.0 left it, plus what the test adds.
   */
  private void seed(final Consumer<ODatabaseDocumentTx> content) {
    // The try-with-resources closes the database before the host boots and opens the same
    // directory.
    try (ODatabaseDocumentTx db = new ODatabaseDocumentTx("plocal:" + dataDir.resolve("security"))) {
      db.create();
      OClass tokens = db.getMetadata().getSchema().createClass("usertoken_record");
      tokens.createProperty("username", OType.STRING);
      tokens.createProperty("namecode", OType.STRING);
      // Both indexes start UNIQUE; upgradesFrom10 expects the username one to end up NOTUNIQUE.
      tokens.createIndex("usertoken_record_username_idx", OClass.INDEX_TYPE.UNIQUE, "username");
      tokens.createIndex("usertoken_record_namecode_idx", OClass.INDEX_TYPE.UNIQUE, "namecode");
      db.getMetadata().getSchema().createClass("user_role_mapping");
      // token and localUser call save() with no database argument. They rely on the database
      // created here being the thread's current one, so they work only inside this callback.
      content.accept(db);
    }
  }

  /**
   * Stores one row with passcode "pass-" plus the name code. For example, token("bob", LOCAL,
   * "bob2", 2000) gives namecode bob2, passcode pass-bob2 and created 2000 ms after the epoch,
   * which apiKeys later shows as bob=bob2:pass-bob2.
   */
  private static void token(final String username, final String realm, final String nameCode, final long created) {
    new ODocument("usertoken_record").field("username", username).field("namecode", nameCode)
        .field("passcode", "pass-" + nameCode).field("created", new Date(created))
        .field("principals", PrincipalsTypeHandler.serialize(new SimplePrincipalCollection(username, realm))).save();
  }

  private static void localUser(final String userId) {
    new ODocument("user_role_mapping").field("userId", userId).field("source", "default").save();
  }

  /**
   * getApiKey is a char array, so String.valueOf turns it into its text. Sorting makes the list
   * independent of browse order.
   */
  private List<String> apiKeys() {
    return get(ApiKeyLowLevelService.class).browse("User-Token-Realm").stream()
        .map(key -> key.getPrincipals().getPrimaryPrincipal() + "=" + String.valueOf(key.getApiKey()))
        .sorted().collect(Collectors.toList());
  }

  private List<String> usernames() {
    try (ODatabaseDocumentTx db = get(StandinOrientDatabase.class).connect()) {
      List<ODocument> found = db.command(new OCommandSQL("SELECT username FROM usertoken_record")).execute();
      // Sorted by natural String order, in which upper case comes first, so "Alice" sorts before
      // "bob".
      return found.stream().map(doc -> doc.<String>field("username")).sorted().collect(Collectors.toList());
    }
  }

  @Test
  void upgradesFrom10() throws Exception {
    // frank's collection is later written over frank.saml's principals, so two rows name frank as
    // principal while keeping different usernames.
    PrincipalCollection frank = new SimplePrincipalCollection("frank", SAML);
    seed(db -> {
      // OrientDB 2.2 leaves 1.1's ORDER BY created (not projected) to insertion order: newest first
      token("bob", LOCAL, "bob2", 2000);
      token("Bob", LOCAL, "bob1", 1000);
      token("alice", LOCAL, "alice1", 1000);
      token("carl", LOCAL, "carl1", 1000);
      localUser("Alice");
      localUser("Carl");
      localUser("CARL");
      token("frank", SAML, "frank1", 1000);
      token("frank.saml", SAML, "frank2", 2000);
      db.command(new OCommandSQL("UPDATE usertoken_record SET principals = ? WHERE username = 'frank.saml'"))
          .execute(PrincipalsTypeHandler.serialize(frank));
    });
    bootEnabled();
    assertEquals(List.of("1.1", "1.2", "1.3", "1.4", "1.5"), host.migrated());
    // Expected outcomes: of bob (created 2000) and Bob (1000), only bob stays; alice takes the
    // case of the local user Alice; carl, whose seed has local users Carl and CARL, loses his
    // token; both frank rows stay.
    assertEquals(List.of("Alice", "bob", "frank", "frank.saml"), usernames());
    // One key per principal: frank gets frank2, the row created later, and no key is made for Bob,
    // carl or frank1.
    assertEquals(List.of("alice=alice1:pass-alice1", "bob=bob2:pass-bob2", "frank=frank2:pass-frank2"), apiKeys());
    try (ODatabaseDocumentTx db = get(StandinOrientDatabase.class).connect()) {
      assertEquals(OClass.INDEX_TYPE.NOTUNIQUE.name(),
          db.getMetadata().getIndexManager().getIndex("usertoken_record_username_idx").getType());
    }
    // This seed has no api_key rows, and nothing is expected to be scheduled.
    assertTrue(get(StandinScheduler.class).scheduled().isEmpty());
  }

  static final String SAML = "SamlRealm";

  @Test
  void upgrade14SkipsWhenMigratedAnd15SchedulesTheDualRealmTask() throws Exception {
    // Marks the usertoken model as already at 1.3, so only 1.4 and 1.5 are expected to run. It
    // also adds an api_key whose principals carry dora in both LdapRealm and SamlRealm.
    seed(db -> {
      token("alice", LOCAL, "alice1", 1000);
      localUser("Alice");
      db.getMetadata().getSchema().createClass("standin_model");
      new ODocument("standin_model").field("model", "usertoken").field("version", "1.3").save();
      OClass apiKeys = db.getMetadata().getSchema().createClass("api_key");
      apiKeys.createProperty("principals", OType.BINARY);
      apiKeys.createProperty("created", OType.LONG);
      SimplePrincipalCollection dual = new SimplePrincipalCollection("dora", LDAP);
      dual.add("dora", SAML);
      new ODocument("api_key").field("primary_principal", "dora").field("domain", "User-Token-Realm")
          .field("api_key", "dora1:pass").field("principals", PrincipalsTypeHandler.serialize(dual))
          .field("created", 1000L).save();
    });
    bootEnabled();
    assertEquals(List.of("1.4", "1.5"), host.migrated());
    // Unlike in upgradesFrom10, alice keeps her lower-case name here even though a local user
    // Alice exists.
    assertEquals("alice", get(UserTokenStore.class).get("alice1").getUserName());
    assertEquals(List.of(DUAL), get(StandinScheduler.class).scheduled());
    assertEquals(List.of(DUAL), get(StandinScheduler.class).ran());
  }
}
