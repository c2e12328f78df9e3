/*
 * Checks what the plug-in does when the host drives it rather than a direct call:
 * principal-removal events, settings-template rendering, the encoding-strategy system property,
 * the capability's description and status text, and the registrations made at boot. Most tests
 * boot with tokens enabled, create tokens through the service and then act on host-side objects
 * such as StandinSecurity, SettingsTemplates or the capability registry.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.standin.SettingsTemplates;
import com.telralix.nexus.standin.StandinSecurity;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapability;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;

import java.util.Map;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the host hands to the plug-in: events, template interpolation, the encoding-strategy
 * setting, the capability's views and the boot-time registrations.
 */
class ContributionsTest
    extends HostTestSupport
{
  static final String LOCAL = "NexusAuthenticatingRealm";

  @Test
  void expiredPrincipalsRemoveTokens() throws Exception {
    System.setProperty("standin.users", "admin:admin123,bob:bob123,carl:carl123,dora:dora123");
    UserTokenServiceImpl service = bootEnabled();
    for (String user : new String[]{"admin", "bob", "carl", "dora"}) {
      service.create(new SimplePrincipalCollection(user, LOCAL));
    }
    StandinSecurity security = get(StandinSecurity.class);
    // Removing a user through security drops that user's token straight away.
    security.removeUser("default", "bob");
    assertNull(service.get("bob"));

    // Here the user is removed from the user manager alone and the source is then reconfigured.
    // After that the stale token is gone, while admin's token stays.
    security.getUserManager("default").removeUser("carl");
    security.configure("default", true);
    assertNull(service.get("carl"));
    assertNotNull(service.get("admin"));

    // With tokens disabled, removing a user keeps that user's token. Of the four tokens, two
    // removals leave 2.
    service.setEnabled(false);
    security.removeUser("default", "dora");
    assertEquals(2, get(UserTokenStore.class).size());
  }

  @Test
  void templatesGetTheUsersToken() throws Exception {
    UserTokenServiceImpl service = bootEnabled();
    // The whole-token placeholder and both part placeholders are filled, while an unknown
    // placeholder is left as written.
    String template = "<password>${userToken}</password> ${userToken.nameCode}:${userToken.passCode} ${other}";
    // Rendering runs as admin and fills in the token that service.get("admin") returns afterwards.
    String rendered = as("admin", () -> get(SettingsTemplates.class).render(template));
    UserTokenRecord record = service.get("admin");
    String token = record.getNameCode() + ":" + String.valueOf(record.getPassCode());
    assertEquals("<password>" + token + "</password> " + token + " ${other}", rendered);

    service.setEnabled(false);
    // With tokens disabled the template comes back unchanged.
    assertEquals(template, as("admin", () -> get(SettingsTemplates.class).render(template)));
  }

  @Test
  void encodingStrategySetting() throws Exception {
    System.setProperty("usertoken.encodingStrategyProvider.strategy", "9-30-Base64");
    UserToken token = bootEnabled().create(new SimplePrincipalCollection("admin", LOCAL)).getUserToken();
    // Lengths 12 and 40 match 9 and 30 bytes in Base64, since 9×4/3 = 12 and 30×4/3 = 40.
    assertEquals(12, token.getNameCode().length());
    assertEquals(40, token.getPassCode().length);
    // The host is stopped so that the next boot reads the changed property.
    stopHost();

    System.setProperty("usertoken.encodingStrategyProvider.strategy", "unknown");
    // An unrecognised strategy name still produces tokens, with 8 and 44 characters.
    token = bootEnabled().create(new SimplePrincipalCollection("admin", LOCAL)).getUserToken();
    assertEquals(8, token.getNameCode().length());
    assertEquals(44, token.getPassCode().length);
  }

  @Test
  void capabilityViewsRenderWhileActive() throws Exception {
    bootEnabled().create(new SimplePrincipalCollection("admin", LOCAL));
    // activated behind the licence: the capability is handed an active context of its own
    CapabilityContext registered = host.capabilities().entries().get(0);
    UserTokenCapability capability = get(UserTokenCapability.class);
    // The context copies the registered entry's id, type, descriptor and properties but reports
    // itself enabled and active.
    capability.init(new CapabilityContext()
    {
      public CapabilityIdentity id() { return registered.id(); }
      public CapabilityType type() { return registered.type(); }
      public CapabilityDescriptor descriptor() { return registered.descriptor(); }
      public boolean isEnabled() { return true; }
      public boolean isActive() { return true; }
      public String notes() { return null; }
      public Map<String, String> properties() { return registered.properties(); }
    });
    // The description counts the stored records; one token was created above.
    assertEquals("Records: 1", capability.description());
    String status = capability.status();
    // The status is an HTML table with rows for the enabled flag, whether the realm is configured,
    // and the record count.
    assertTrue(status.matches("(?s).*Enabled</td><td>true.*Realm configured</td><td>true.*Records</td><td>1.*"), status);
  }

  @Test
  void bootTimeRegistrations() throws Exception {
    boot();
    // The list is compared exactly and in order, including the repeated ui and documentation
    // lines.
    assertEquals(java.util.List.of(
        "plugin com.telralix.nexus.plugins:nexus-usertoken-plugin",
        "logger com.telralix.nexus.usertoken=DEFAULT",
        "ui com.telralix.nexus.plugins:nexus-usertoken-plugin [static/js/nexus-usertoken-plugin-all-prod.js]",
        "ui com.telralix.nexus.plugins:nexus-usertoken-plugin [static/js/nexus-usertoken-plugin-all-prod.js]",
        "documentation com.telralix.nexus.plugins:nexus-usertoken-plugin: Documentation of com.telralix.nexus.plugins:nexus-usertoken-plugin",
        "documentation com.telralix.nexus.plugins:nexus-usertoken-plugin: Documentation of com.telralix.nexus.plugins:nexus-usertoken-plugin",
        "documentation com.telralix.nexus.plugins:nexus-usertoken-plugin: User Token Plugin API",
        "security resource /META-INF/nexus-usertoken-plugin-security.xml: 12 privileges, 2 roles",
        "type converter com.telralix.nexus.usertoken.plugin.internal.TimeTypeConverter"), host.registrations());
  }
}
