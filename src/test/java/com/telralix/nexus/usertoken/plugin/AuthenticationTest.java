/*
 * Checks that the host accepts a token's name code and pass code as Basic credentials in place of
 * the owner's password, and when it refuses them. Tests boot with two local users and user tokens
 * enabled, then plant records through service.insert so that their name code, pass code and
 * creation time are known. basic() turns a record into the "name:pass" credential for call(), and
 * ticket() supplies the X-NX-AuthTicket header where an endpoint asks for one.
 */
package com.telralix.nexus.usertoken.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.standin.StandinSecurity;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.security.user.UserStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Authentication with a user token through the host's security manager, what a user's roles
 * allow, and token expiry.
 */
class AuthenticationTest
    extends HostTestSupport
{
  static final String LOCAL = "NexusAuthenticatingRealm";

  static final String SETTINGS = "/service/rest/usertoken/settings";

  UserTokenServiceImpl service;

  /**
   * Users are read from the property during boot, so the property is set first. bootEnabled hands
   * back the token service.
   */
  void bootWithBob() throws Exception {
    System.setProperty("standin.users", "admin:admin123,bob:bob123");
    service = bootEnabled();
  }

  /**
   * The pass code is "pass-" plus the name code, so "admincode" gets "pass-admincode". The record
   * is then read back through its name code.
   */
  UserTokenRecord insert(final String user, final String nameCode, final Date created) throws Exception {
    service.insert(new UserTokenRecordXO().withNameCode(nameCode).withPassCode("pass-" + nameCode).withCreated(created)
        .withPrincipalCollection(Map.of(LOCAL, List.of(user))), false);
    return service.lookup(nameCode);
  }

  static String basic(final UserTokenRecord record) {
    return record.getNameCode() + ":" + String.valueOf(record.getPassCode());
  }

  @Test
  void aTokenActsAsItsOwner() throws Exception {
    bootWithBob();
    UserTokenRecord admin = insert("admin", "admincode", new Date());
    // The token credential together with a ticket for the owner's password returns the owner's own
    // token, showing that the request runs as the owner.
    JsonNode current = read(call("GET", "/service/rest/usertoken/current", basic(admin), null,
        "X-NX-AuthTicket", ticket("admin", "admin123")));
    assertEquals("admincode", current.get("nameCode").asText());
    assertEquals(200, call("GET", SETTINGS, "admin:admin123", null).statusCode());
    // The settings call succeeds with the token just as it does with the password.
    assertTrue(read(call("GET", SETTINGS, basic(admin), null)).get("realmConfigured").asBoolean());
  }

  @Test
  void refusals() throws Exception {
    bootWithBob();
    UserTokenRecord admin = insert("admin", "admincode", new Date());
    UserTokenRecord bob = insert("bob", "bobcode", new Date());
    // A wrong pass code and an unknown name code with a valid pass code are both answered 401.
    assertEquals(401, call("GET", SETTINGS, "admincode:wrong", null).statusCode());
    assertEquals(401, call("GET", SETTINGS, "nocode:pass-admincode", null).statusCode());

    StandinSecurity security = get(StandinSecurity.class);
    security.getUserManager("default").getUser("bob").setStatus(UserStatus.disabled);
    // Disabling the owner makes the host refuse the token. Removing the owner also refuses it and
    // deletes the record.
    assertEquals(401, call("GET", SETTINGS, basic(bob), null).statusCode());
    security.getUserManager("default").removeUser("bob");
    assertEquals(401, call("GET", SETTINGS, basic(bob), null).statusCode());
    assertNull(service.lookup("bobcode"));

    // While tokens are disabled even a valid token gets 401.
    service.setEnabled(false);
    assertEquals(401, call("GET", SETTINGS, basic(admin), null).statusCode());
  }

  @Test
  void aBasicUserHasHisOwnTokenOnly() throws Exception {
    // The second user gets only the usertoken-basic role, so this test checks what that role alone
    // permits.
    System.setProperty("standin.roles", "admin=admin,bob=usertoken-basic");
    bootWithBob();
    JsonNode current = read(call("GET", "/service/rest/usertoken/current", "bob:bob123", null,
        "X-NX-AuthTicket", ticket("bob", "bob123")));
    // The basic user can fetch his own token, but with that token the settings call gets 403, not
    // 401: he is authenticated but lacks permission.
    assertEquals(403, call("GET", SETTINGS, current.get("nameCode").asText() + ":" + current.get("passCode").asText(),
        null).statusCode());
    assertEquals(403, call("PUT", SETTINGS, "bob:bob123", "{\"enabled\":false}").statusCode());
    assertEquals(403, call("DELETE", "/service/rest/usertoken/users", "bob:bob123", null).statusCode());
    // Resetting his own token through Ext.Direct reports no success. Afterwards tokens are still
    // enabled and his token still exists.
    JsonNode reset = read(call("POST", "/service/extdirect", "bob:bob123", "{\"action\":\"usertoken_UserToken\","
        + "\"method\":\"reset\",\"data\":[\"" + ticket("bob", "bob123") + "\",\"bob\",\"default\"],\"tid\":1}"));
    assertFalse(reset.get("result").get("success").asBoolean());
    assertTrue(service.isEnabled());
    assertNotNull(service.get("bob"));
  }

  @Test
  void expiry() throws Exception {
    bootWithBob();
    Date tenDaysAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
    UserTokenRecord old = insert("bob", "bobcode", tenDaysAgo);
    UserTokenRecord admin = insert("admin", "admincode", new Date());

    service.setExpirationEnabled(true);
    // With expiry switched on but no day count set yet, asking for expiry throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> service.isExpired(old));
    service.setExpirationDays(5);
    // The capability stores all three settings as strings.
    assertEquals(Map.of("protectContent", "false", "expirationEnabled", "true", "expirationDays", "5"),
        host.capabilities().entries().get(0).properties());
    // A record 10 days old is past a 5-day limit, while one created now is not, so only the old
    // token is refused.
    assertTrue(service.isExpired(old));
    assertFalse(service.isExpired(admin));
    assertEquals(401, call("GET", SETTINGS, basic(old), null).statusCode());
    assertEquals(200, call("GET", SETTINGS, basic(admin), null).statusCode());
    // The expiration timestamp is the creation time plus 5 days in milliseconds, the same sum that
    // UserTokenHelper.getExpirationTimeStamp makes.
    assertEquals(admin.getCreated().getTime() + TimeUnit.DAYS.toMillis(5),
        (long) as("admin", () -> service.calculateExpirationTimestamp()).orElseThrow());

    // Cleanup removes only the expired record.
    service.cleanup();
    assertNull(service.lookup("bobcode"));
    assertNotNull(service.lookup("admincode"));

    // Creating a token for a user who already has one returns the old record and stores a new one
    // under a different name code.
    UserTokenRecord replaced = as("admin", () -> service.create());
    assertEquals("admincode", replaced.getNameCode());
    assertNull(service.lookup("admincode"));
    assertNotEquals("admincode", service.get("admin").getNameCode());
  }
}
