/*
 * Drives the user token endpoints over HTTP against a booted host: the current user's token, one
 * user's and all users' tokens, the v1 reset endpoint, record export and import, and the ExtDirect
 * action. Requests authenticate as ADMIN with Basic auth. Most calls that return or delete a token
 * also carry a one-off ticket from ticket() in an X-NX-AuthTicket or X-NX-UserToken-AuthTicket
 * header. Results are checked through status codes and JSON bodies, and against the
 * UserTokenServiceImpl that bootEnabled or startBehindLicence returns. Each test starts with an
 * empty store, so a token exists only after a GET on the current endpoint creates one.
 */
package com.telralix.nexus.usertoken.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.rest.model.Iso8601DateAdapter;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The token jobs over HTTP on the stand-in host, behind the licence.
 */
class TokenJobsTest
    extends HostTestSupport
{
  /**
   * Name and password joined by a colon, as call expects for Basic auth.
   */
  static final String ADMIN = "admin:admin123";

  /**
   * A null ticket sends no ticket header at all, which the tests use to provoke 400.
   */
  HttpResponse<String> current(final String method, final String header, final String ticket) throws Exception {
    return ticket == null
        ? call(method, "/service/rest/usertoken/current", ADMIN, null)
        : call(method, "/service/rest/usertoken/current", ADMIN, null, header, ticket);
  }

  @Test
  void currentUsersToken() throws Exception {
    UserTokenServiceImpl service = bootEnabled();
    JsonNode first = read(current("GET", "X-NX-AuthTicket", ticket("admin", "admin123")));
    // Equal codes from a second ticket under the other header name show that the first GET stored
    // the token and that both header names are read.
    JsonNode again = read(current("GET", "X-NX-UserToken-AuthTicket", ticket("admin", "admin123")));
    assertEquals(first.get("nameCode"), again.get("nameCode"));
    assertEquals(first.get("passCode"), again.get("passCode"));
    // The trailing pair replaces the default Accept header, so this endpoint answers in XML.
    HttpResponse<String> xml = call("GET", "/service/rest/compat/usertoken/current", ADMIN, null,
        "X-NX-AuthTicket", ticket("admin", "admin123"), "Accept", "application/xml");
    assertTrue(xml.body().contains("<nameCode>" + first.get("nameCode").asText() + "</nameCode>"), xml.body());

    assertEquals(400, current("GET", null, null).statusCode());
    // The same ticket is used twice. The DELETE accepts it and removes the token; the GET with it
    // then gets 403, the same as an unknown ticket.
    String spent = ticket("admin", "admin123");
    assertEquals(204, current("DELETE", "X-NX-AuthTicket", spent).statusCode());
    assertNull(service.get("admin"));
    assertEquals(403, current("GET", "X-NX-AuthTicket", spent).statusCode());
    assertEquals(403, current("GET", "X-NX-AuthTicket", "unknown").statusCode());
  }

  @Test
  void externalUserIsAskedForNoTicketWithNoPopUps() throws Exception {
    // Set before bootEnabled so the host boots with them; larry is an LDAP user holding only the
    // usertoken-basic role.
    System.setProperty("nexus.usertoken.noPopUps", "true");
    System.setProperty("standin.ldapUsers", "larry:larry123");
    System.setProperty("standin.roles", "admin=admin,larry=usertoken-basic");
    System.setProperty("standin.realms", "NexusAuthenticatingRealm,LdapRealm");
    bootEnabled();

    // With noPopUps, larry gets his token with Basic auth and no ticket, while admin without a
    // ticket still gets 400.
    HttpResponse<String> larry = call("GET", "/service/rest/usertoken/current", "larry:larry123", null);
    assertEquals(200, larry.statusCode());
    assertEquals(400, current("GET", null, null).statusCode());
  }

  @Test
  void aUsersTokenAndAllTokens() throws Exception {
    UserTokenServiceImpl service = bootEnabled();
    current("GET", "X-NX-AuthTicket", ticket("admin", "admin123"));
    // Reading status needs no ticket. created comes as an ISO 8601 string, which
    // Iso8601DateAdapter turns back into the stored Date.
    JsonNode status = read(call("GET", "/service/rest/usertoken/users/admin", ADMIN, null));
    assertTrue(status.get("provisioned").asBoolean());
    assertEquals(service.get("admin").getCreated(), new Iso8601DateAdapter().unmarshal(status.get("created").asText()));

    // Deleting one user's token needs a fresh ticket; afterwards provisioned reads false.
    assertEquals(204, call("DELETE", "/service/rest/usertoken/users/admin", ADMIN, null,
        "X-NX-AuthTicket", ticket("admin", "admin123")).statusCode());
    assertFalse(read(call("GET", "/service/rest/usertoken/users/admin", ADMIN, null)).get("provisioned").asBoolean());

    current("GET", "X-NX-AuthTicket", ticket("admin", "admin123"));
    // Deleting all tokens without a ticket is refused with 400. With a ticket it gives 204 and
    // empties the store.
    assertEquals(400, call("DELETE", "/service/rest/usertoken/users", ADMIN, null).statusCode());
    assertEquals(204, call("DELETE", "/service/rest/usertoken/users", ADMIN, null,
        "X-NX-AuthTicket", ticket("admin", "admin123")).statusCode());
    assertEquals(0, service.getRecordCount());
  }

  @Test
  void resetApiV1() throws Exception {
    String reset = "/service/rest/v1/security/users/admin/NexusAuthenticatingRealm/user-token-reset";
    boot();
    // Before the service is started and enabled, the endpoint answers 400.
    assertEquals(400, call("DELETE", reset, ADMIN, null).statusCode());
    UserTokenServiceImpl service = startBehindLicence();
    service.setEnabled(true);
    current("GET", "X-NX-AuthTicket", ticket("admin", "admin123"));

    // Expected codes: 401 without credentials, 422 for a realm other than
    // NexusAuthenticatingRealm, and 404 for an unknown user. None of these calls carries a ticket,
    // and the last one succeeds without it.
    assertEquals(401, call("DELETE", reset, null, null).statusCode());
    assertEquals(422, call("DELETE", "/service/rest/v1/security/users/admin/NexusAuthorizingRealm/user-token-reset",
        ADMIN, null).statusCode());
    assertEquals(404, call("DELETE", "/service/rest/v1/security/users/nobody/NexusAuthenticatingRealm/user-token-reset",
        ADMIN, null).statusCode());
    assertEquals(204, call("DELETE", reset, ADMIN, null).statusCode());
    assertNull(service.get("admin"));
  }

  @Test
  void exportAndImport() throws Exception {
    // The records endpoints answer 403 unless this property is set before boot, as the next test
    // shows.
    System.setProperty("nexus.usertoken.restapi.enabled", "true");
    UserTokenServiceImpl service = bootEnabled();
    JsonNode token = read(current("GET", "X-NX-AuthTicket", ticket("admin", "admin123")));
    String exported = call("GET", "/service/rest/usertoken/records/export?encryptionPassword=secret", ADMIN, null).body();
    JsonNode records = json.readTree(exported);
    assertEquals(1, records.size());
    // The exported name code is not the plain one the token holds.
    assertNotEquals(token.get("nameCode").asText(), records.get(0).get("nameCode").asText());
    // A since value one second in the future selects no records; leaving out the password gives
    // 500.
    assertEquals(0, json.readTree(call("GET", "/service/rest/usertoken/records/export?encryptionPassword=secret&since="
        + (System.currentTimeMillis() + 1000), ADMIN, null).body()).size());
    assertEquals(500, call("GET", "/service/rest/usertoken/records/export", ADMIN, null).statusCode());

    String imports = "/service/rest/usertoken/records/import?decryptionPassword=";
    // Expected sizes of the returned array: 1 while the record is still present and overwrite is
    // false; 1 with a wrong password after removeAll, with nothing stored; and 0 with the right
    // password, which brings back the original pass code.
    assertEquals(1, read(call("POST", imports + "secret&overwrite=false", ADMIN, exported)).size());
    service.removeAll();
    assertEquals(1, read(call("POST", imports + "wrong&overwrite=false", ADMIN, exported)).size());
    assertEquals(0, service.getRecordCount());
    assertEquals(0, read(call("POST", imports + "secret&overwrite=false", ADMIN, exported)).size());
    assertEquals(token.get("passCode").asText(), String.valueOf(service.get("admin").getPassCode()));

    // A deleted and renewed token gets new codes. Importing with overwrite=true then puts the
    // exported name code back in place of the renewed one, leaving one record.
    current("DELETE", "X-NX-AuthTicket", ticket("admin", "admin123"));
    JsonNode renewed = read(current("GET", "X-NX-AuthTicket", ticket("admin", "admin123")));
    assertEquals(0, read(call("POST", imports + "secret&overwrite=true", ADMIN, exported)).size());
    assertEquals(1, service.getRecordCount());
    assertEquals(token.get("nameCode").asText(), service.get("admin").getNameCode());
    assertNotEquals(renewed.get("nameCode"), token.get("nameCode"));
  }

  @Test
  void exportAndImportNeedTheRestApiSetting() throws Exception {
    bootEnabled();
    assertEquals(403, call("GET", "/service/rest/usertoken/records/export?encryptionPassword=secret", ADMIN, null)
        .statusCode());
    assertEquals(403, call("POST", "/service/rest/usertoken/records/import?decryptionPassword=secret", ADMIN, "[]")
        .statusCode());
  }

  /**
   * data is put into the envelope as raw JSON, so callers pass JSON text such as null or an array.
   * tid is fixed at 1, and only the result member is returned.
   */
  JsonNode direct(final String method, final String data) throws Exception {
    JsonNode answer = read(call("POST", "/service/extdirect", ADMIN,
        "{\"action\":\"usertoken_UserToken\",\"method\":\"" + method + "\",\"data\":" + data + ",\"tid\":1,\"type\":\"rpc\"}"));
    return answer.get("result");
  }

  @Test
  void extDirectComponent() throws Exception {
    boot();
    UserTokenServiceImpl service = startBehindLicence();
    // The feature starts disabled. update turns it on through ExtDirect instead of setEnabled, and
    // realmConfigured comes back true.
    assertFalse(direct("read", "null").get("data").get("enabled").asBoolean());
    JsonNode updated = direct("update", "[{\"enabled\":true,\"protectContent\":false}]").get("data");
    assertTrue(updated.get("enabled").asBoolean());
    assertTrue(updated.get("realmConfigured").asBoolean());

    current("GET", "X-NX-AuthTicket", ticket("admin", "admin123"));
    // The arguments are ticket, user id and source "default"; an unknown ticket turns success
    // false.
    JsonNode status = direct("status", "[\"" + ticket("admin", "admin123") + "\",\"admin\",\"default\"]").get("data");
    assertTrue(status.get("provisioned").asBoolean());
    assertFalse(direct("status", "[\"spent\",\"admin\",\"default\"]").get("success").asBoolean());
    // reset and resetAll each take a fresh ticket, because a used ticket is refused.
    assertTrue(direct("reset", "[\"" + ticket("admin", "admin123") + "\",\"admin\",\"default\"]").get("success").asBoolean());
    assertNull(service.get("admin"));

    current("GET", "X-NX-AuthTicket", ticket("admin", "admin123"));
    assertTrue(direct("resetAll", "[\"" + ticket("admin", "admin123") + "\"]").get("success").asBoolean());
    assertEquals(0, service.getRecordCount());
  }
}
