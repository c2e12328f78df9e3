/*
 * Starts a StandinHost over a JUnit temporary directory and lets tests fetch its components from
 * the injector, run work as an authenticated Shiro subject, and send it HTTP requests. boot
 * records the directory and port in system properties before building the host. Every helper after
 * boot reads the host field, so a test calls boot or bootEnabled first. After each test the host
 * is stopped and every system property under the standin., nexus. and usertoken. prefixes is
 * cleared, including those a test set before booting.
 */
package com.telralix.nexus.usertoken.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.standin.StandinHost;
import com.telralix.nexus.standin.StandinSecurity;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the stand-in host on a free port over a fresh data directory, and calls it over HTTP.
 */
abstract class HostTestSupport
{
  static final ObjectMapper json = new ObjectMapper();

  private final HttpClient http = HttpClient.newHttpClient();

  /**
   * JUnit gives each test its own directory. Stopping and booting again within one test reuses it,
   * so stored data survives the restart.
   */
  @TempDir
  Path dataDir;

  /**
   * Null until boot, and null again after stopHost.
   */
  StandinHost host;

  StandinHost boot() throws Exception {
    System.setProperty("standin.dataDir", dataDir.toString());
    System.setProperty("standin.port", "0");
    host = new StandinHost();
    return host.boot();
  }

  /**
   * Runs even when the test failed. The null check covers tests that never booted.
   */
  @AfterEach
  void stopHost() throws Exception {
    if (host != null) {
      host.stop();
      host = null;
    }
    // stringPropertyNames returns a copy of the keys, so clearing properties while streaming over
    // it is allowed.
    System.getProperties().stringPropertyNames().stream()
        .filter(key -> key.startsWith("standin.") || key.startsWith("nexus.") || key.startsWith("usertoken."))
        .forEach(System::clearProperty);
  }

  <T> T get(final Class<T> type) {
    return host.injector().getInstance(type);
  }

  /**
   * Starts the store and the service, as the capability would once active; the licence keeps it
   * from activating.
   */
  UserTokenServiceImpl startBehindLicence() throws Exception {
    get(UserTokenStore.class).start();
    // The store is started before the service. Neither is enabled here, so callers that need the
    // feature call setEnabled(true) themselves.
    UserTokenServiceImpl service = get(UserTokenServiceImpl.class);
    service.start();
    return service;
  }

  /**
   * Boots the host, starts the service behind the licence and enables the feature.
   */
  UserTokenServiceImpl bootEnabled() throws Exception {
    boot();
    UserTokenServiceImpl service = startBehindLicence();
    service.setEnabled(true);
    return service;
  }

  /**
   * Runs the work as the local user.
   */
  <T> T as(final String user, final Callable<T> work) {
    // No password is checked: the subject is built already authenticated, with the user as
    // principal in NexusAuthenticatingRealm. execute binds it to the thread only while work runs.
    Subject subject = new Subject.Builder(get(StandinSecurity.class).getSecurityManager())
        .principals(new SimplePrincipalCollection(user, "NexusAuthenticatingRealm")).authenticated(true).buildSubject();
    return subject.execute(work);
  }

  HttpResponse<String> call(final String method, final String path, final String user, final String body,
                            final String... headers) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.url() + path))
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    // user is "name:password" and goes base64-encoded into Basic auth; a null user sends no
    // Authorization header.
    if (user != null) {
      request.header("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    if (body != null) {
      // The type is guessed from the first character: "<" means XML, and anything else, such as
      // "[]", means JSON.
      request.header("Content-Type", body.startsWith("<") ? "application/xml" : "application/json");
    }
    // This is a default that a pair in headers can replace, because setHeader overwrites; the
    // compat XML call passes Accept application/xml this way.
    request.header("Accept", "application/json");
    // headers holds name, value pairs; an odd count makes headers[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      request.setHeader(headers[i], headers[i + 1]);
    }
    // The response comes back whatever its status, so callers check statusCode themselves.
    return http.send(request.build(), BodyHandlers.ofString());
  }

  JsonNode read(final HttpResponse<String> response) throws Exception {
    return json.readTree(response.body());
  }

  String ticket(final String user, final String password) throws Exception {
    // Posts the user and password as fields u and p with no Authorization header and returns field
    // t of the answer. If t is missing, get returns null and asText then throws
    // NullPointerException.
    return read(call("POST", "/service/rest/usertoken/authenticate", null,
        "{\"u\":\"" + user + "\",\"p\":\"" + password + "\"}")).get("t").asText();
  }
}
