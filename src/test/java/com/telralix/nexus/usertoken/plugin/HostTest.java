/*
 * Boots the host with the plug-in and checks its REST endpoints and capability from outside over
 * HTTP. Settings need credentials while status does not, and authenticate turns a right user name
 * and password into a ticket in JSON or XML. The capability tests read the registry that the
 * plug-in fills at boot.
 */
package com.telralix.nexus.usertoken.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.standin.StandinCapabilityRegistry;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityDescriptor;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in host loads the plug-in: settings, status, auth tickets and the capability.
 */
class HostTest
    extends HostTestSupport
{
  @Test
  void settingsEnableTheCapabilityAndKeepProtectContentForTheService() throws Exception {
    boot();
    // Settings without credentials get 401.
    assertEquals(401, call("GET", "/service/rest/usertoken/settings", null, null).statusCode());

    // Before the capability is active, the PUT answer reports protectContent as false, yet the
    // stored capability property holds "true". Once the capability runs behind the licence, GET
    // reports it as true.
    JsonNode put = read(call("PUT", "/service/rest/usertoken/settings", "admin:admin123",
        "{\"enabled\":true,\"protectContent\":true}"));
    assertTrue(put.get("enabled").asBoolean());
    assertFalse(put.get("protectContent").asBoolean());
    StandinCapabilityRegistry.Entry capability = host.capabilities().entries().get(0);
    assertEquals("true", capability.properties().get("protectContent"));

    startBehindLicence();
    JsonNode settings = read(call("GET", "/service/rest/usertoken/settings", "admin:admin123", null));
    assertTrue(settings.get("enabled").asBoolean());
    assertTrue(settings.get("protectContent").asBoolean());
    assertTrue(settings.get("realmConfigured").asBoolean());
  }

  @Test
  void statusTellsEnabledAndNoPopUps() throws Exception {
    System.setProperty("nexus.usertoken.noPopUps", "true");
    boot();
    // Status needs no credentials, and enabled is false because nothing has turned tokens on.
    JsonNode status = read(call("GET", "/service/rest/usertoken/status", null, null));
    assertFalse(status.get("enabled").asBoolean());
    assertTrue(status.get("noPopUps").asBoolean());
  }

  @Test
  void authTicketsForTheRightPasswordOnly() throws Exception {
    boot();
    assertFalse(ticket("admin", "admin123").isEmpty());
    HttpResponse<String> xml = call("POST", "/service/rest/usertoken/authenticate", null,
        "<authToken><u>admin</u><p>admin123</p></authToken>", "Accept", "application/xml");
    // The main endpoint's XML may have text around the element.
    assertTrue(xml.body().matches("(?s).*<authTicket><t>.+</t></authTicket>.*"), xml.body());
    HttpResponse<String> compat = call("POST", "/service/rest/compat/usertoken/authenticate", null,
        "<authToken><u>admin</u><p>admin123</p></authToken>", "Accept", "application/xml");
    // The compat endpoint returns only the element, with whitespace allowed between tags.
    assertTrue(compat.body().matches("(?s)<authTicket>\\s*<t>.+</t>\\s*</authTicket>"), compat.body());
    // A wrong password gets 403, not 401, in JSON and in XML.
    assertEquals(403, call("POST", "/service/rest/usertoken/authenticate", null,
        "{\"u\":\"admin\",\"p\":\"wrong\"}").statusCode());
    assertEquals(403, call("POST", "/service/rest/compat/usertoken/authenticate", null,
        "<authToken><u>admin</u><p>wrong</p></authToken>", "Accept", "application/xml").statusCode());
  }

  @Test
  void oneUserTokenCapabilityDisabledAndInactive() throws Exception {
    boot();
    List<StandinCapabilityRegistry.Entry> entries = host.capabilities().entries();
    // Boot registers exactly one capability, of type usertoken, and it is disabled and inactive.
    assertEquals(1, entries.size());
    StandinCapabilityRegistry.Entry capability = entries.get(0);
    assertEquals("usertoken", capability.type().toString());
    assertFalse(capability.isEnabled());
    assertFalse(capability.isActive());
    assertEquals("User Token", capability.descriptor().name());
    assertTrue(capability.descriptor().about().contains("name-code"));

    // Enabling it alone does not make it active, and a second capability of the same type cannot
    // be added.
    host.capabilities().enable(capability.id());
    assertTrue(capability.isEnabled());
    assertFalse(capability.isActive());
    assertThrows(IllegalStateException.class,
        () -> host.capabilities().add(UserTokenCapabilityDescriptor.TYPE, true, null, Map.of()));
  }
}
