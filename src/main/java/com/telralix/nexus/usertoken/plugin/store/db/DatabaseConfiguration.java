/*
 * Supplies what H2Database needs to open a store: directory, database name, URL settings and login
 * credentials.
 */
package com.telralix.nexus.usertoken.plugin.store.db;

import java.io.File;
import java.util.Map;

/**
 * Database configuration.
 */
public interface DatabaseConfiguration
{
  File getDirectory();

  String getName();

  Map<String, String> getSettings();

  String getUserName();

  String getPassword();
}
