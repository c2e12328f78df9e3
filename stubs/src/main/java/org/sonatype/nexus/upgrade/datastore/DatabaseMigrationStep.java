/*
 * Stand-in for the host's API (the repository manager cannot be had here): a versioned data-store migration step, with JDBC helpers.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

public interface DatabaseMigrationStep
{
  /**
   * The version this step brings the schema to; empty for a repeatable step.
   */
  Optional<String> version();

  void migrate(Connection connection) throws Exception;

  default boolean tableExists(final Connection connection, final String tableName) throws SQLException {
    try (ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
      return tables.next();
    }
  }

  default boolean indexExists(final Connection connection, final String indexName) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)")) {
      stmt.setString(1, indexName);
      try (ResultSet result = stmt.executeQuery()) {
        return result.next();
      }
    }
  }

  default void runStatement(final Connection connection, final String sql) throws SQLException {
    try (Statement stmt = connection.createStatement()) {
      stmt.execute(sql);
    }
  }
}
