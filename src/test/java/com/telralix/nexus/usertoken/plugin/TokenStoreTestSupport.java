/*
 * Holds the store test that each database mode runs. A subclass names its mode in selectDatabase,
 * and bootEnabled applies it before every boot, including the restart in the middle of the test.
 * storeKeepsTokens works through the service and the UserTokenStore the host wires. It creates and
 * inserts tokens and looks them up by name code, by user and realm, and by creation date. It then
 * checks that they survive a restart over the same data directory and removes them by date, by
 * user and realm, by user, by name code and all at once.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The token store of a database mode, through the service as the host wires it.
 */
abstract class TokenStoreTestSupport
    extends HostTestSupport
{
  static final String LOCAL = "NexusAuthenticatingRealm";

  static final String LDAP = "LdapRealm";

  /**
   * A fixed UTC instant used as the creation time of tokens meant to count as old.
   */
  static final Date OLD = Date.from(OffsetDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant());

  abstract void selectDatabase();

  @Override
  UserTokenServiceImpl bootEnabled() throws Exception {
    selectDatabase();
    return super.bootEnabled();
  }

  /**
   * Builds an import record with pass code "pass-" plus the name code and a principal map of realm
   * to user. For example, record("bob", LDAP, "bobcode1", OLD) is bob in LdapRealm with
   * pass-bobcode1.
   */
  static UserTokenRecordXO record(final String user, final String realm, final String nameCode, final Date created) {
    return new UserTokenRecordXO().withNameCode(nameCode).withPassCode("pass-" + nameCode).withCreated(created)
        .withPrincipalCollection(Map.of(realm, List.of(user)));
  }

  @Test
  void storeKeepsTokens() throws Exception {
    UserTokenServiceImpl service = bootEnabled();
    UserTokenRecord alice = service.create(new SimplePrincipalCollection("alice", LOCAL));
    assertEquals("alice", service.lookup(alice.getNameCode()).getUserName());
    assertEquals(alice.getNameCode(), service.get("alice", LOCAL).getNameCode());
    assertNull(service.get("alice", LDAP));
    // A name code already held by alice is refused when overwrite is false, even for another user
    // in another realm.
    assertThrows(DuplicateUserTokenException.class,
        () -> service.insert(record("bob", LDAP, alice.getNameCode(), new Date()), false));

    service.insert(record("bob", LDAP, "bobcode1", OLD), false);
    // get(Date) is expected to return only records created after the date: one second after OLD
    // leaves out bob's OLD record and keeps alice's new one.
    assertEquals(List.of(alice.getNameCode()), service.get(Date.from(OLD.toInstant().plusSeconds(1)))
        .stream().map(UserTokenRecord::getNameCode).toList());
    // With overwrite true, bobcode2 replaces bob's LDAP record, so the count stays 3: alice, bob
    // and carol.
    service.insert(record("bob", LDAP, "bobcode2", OLD), true);
    service.insert(record("carol", LOCAL, "carolcode", new Date()), true);
    assertEquals("pass-bobcode2", String.valueOf(service.get("bob", LDAP).getPassCode()));
    assertEquals(3, service.getRecordCount());

    // The same dataDir is reused, so the three records must come back from storage after the
    // restart.
    host.stop();
    UserTokenServiceImpl restarted = bootEnabled();
    assertEquals(3, restarted.getRecordCount());
    assertEquals("alice", restarted.lookup(alice.getNameCode()).getUserName());

    UserTokenStore store = get(UserTokenStore.class);
    // Removes by creation date: the cutoff, a year after OLD, takes bobcode2 and leaves alice and
    // carol.
    store.remove(OffsetDateTime.of(2021, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC));
    assertNull(restarted.lookup("bobcode2"));
    restarted.insert(record("bob", LDAP, "bobcode3", new Date()), false);
    // bob may hold one token per realm, so both inserts succeed. remove(user, realm) then takes
    // only the LDAP one, and remove(user) takes the rest.
    restarted.insert(record("bob", LOCAL, "bobcode4", new Date()), false);
    restarted.remove("bob", LDAP);
    assertEquals("bobcode4", restarted.get("bob", LOCAL).getNameCode());
    restarted.remove("bob");
    assertNull(restarted.get("bob", LOCAL));
    store.remove("carolcode");
    // Only alice is left.
    assertEquals(1, restarted.getRecordCount());
    restarted.removeAll();
    assertEquals(0, restarted.getRecordCount());
  }
}
