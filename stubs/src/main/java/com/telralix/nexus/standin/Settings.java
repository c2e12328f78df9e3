/*
 * Stand-in host: its settings, read from system properties with defaults.
 */
package com.telralix.nexus.standin;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in host's settings. Each is a system property; the keys of the plug-in's own
 * placeholders are read under their own names.
 */
public final class Settings
{
  public static final String DATABASE = "standin.database";

  public static final String DATA_DIR = "standin.dataDir";

  public static final String PORT = "standin.port";

  /**
   * Local users: "id:password[:disabled]", separated by commas.
   */
  public static final String USERS = "standin.users";

  public static final String LDAP_USERS = "standin.ldapUsers";

  public static final String SAML_USERS = "standin.samlUsers";

  /**
   * Roles of local and LDAP users: "user=role+role", separated by commas.
   */
  public static final String ROLES = "standin.roles";

  /**
   * The realm configuration at boot: realm names, separated by commas.
   */
  public static final String REALMS = "standin.realms";

  private Settings() {
  }

  public static String get(final String key, final String defaultValue) {
    String value = System.getProperty(key);
    return value == null || value.isEmpty() ? defaultValue : value.trim();
  }

  public static boolean getBoolean(final String key, final boolean defaultValue) {
    return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
  }

  public static int getInt(final String key, final int defaultValue) {
    return Integer.parseInt(get(key, String.valueOf(defaultValue)));
  }

  /**
   * The entries of a comma separated setting, trimmed, blank ones left out.
   */
  public static List<String> getList(final String key, final String defaultValue) {
    return Arrays.stream(get(key, defaultValue).split(","))
        .map(String::trim).filter(entry -> !entry.isEmpty()).toList();
  }

  /**
   * The value of a placeholder "${key}", "${key:default}" or "${key:-default}".
   */
  public static String resolve(final String placeholder) {
    String body = placeholder.substring(2, placeholder.length() - 1);
    int i = body.indexOf(':');
    if (i < 0) {
      return get(body, null);
    }
    String defaultValue = body.substring(i + 1);
    return get(body.substring(0, i), defaultValue.startsWith("-") ? defaultValue.substring(1) : defaultValue);
  }

  public static boolean isOrient() {
    return "orient".equals(get(DATABASE, "datastore"));
  }

  public static File dataDir() {
    return new File(get(DATA_DIR, "standin-data")).getAbsoluteFile();
  }
}
