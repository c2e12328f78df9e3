/*
 * Checks TransientUserTokenStore on its own, without a host: addOrReplace for user alice replaces
 * only the record of the same realm, and the replaced name code no longer resolves.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.store.TransientUserTokenStore;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The in-memory store keeps its user and name-code indexes in step.
 */
class TransientUserTokenStoreTest
{
  private final TransientUserTokenStore store = new TransientUserTokenStore();

  /**
   * Every record is for alice with pass code "pass"; only the realm and name code vary.
   */
  private UserTokenRecord record(final String realm, final String nameCode) {
    return store.newUserTokenRecord(new SimplePrincipalCollection("alice", realm), new UserToken(nameCode, "pass"));
  }

  @Test
  void addOrReplaceReplacesOnlyTheRecordOfTheSameRealm() throws Exception {
    store.add(record("LdapRealm", "ldap1"));
    store.addOrReplace(record("SamlRealm", "saml1"));
    store.addOrReplace(record("LdapRealm", "ldap2"));

    assertNull(store.get("ldap1"));
    assertEquals("saml1", store.get("alice", "SamlRealm").getNameCode());
    assertEquals("ldap2", store.get("alice", "LdapRealm").getNameCode());
    // Two records remain, one per realm.
    assertEquals(2, store.records().size());
  }
}
