/*
 * Stand-in host: runs the datastore migration steps at boot. Versioned steps run once, in version
 * order; repeatable steps run when their checksum is new, after the steps they depend on.
 */
package com.telralix.nexus.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.sonatype.nexus.upgrade.datastore.DependsOn;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;

public class DatastoreMigrations
    extends ComponentSupport
{
  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS standin_migration "
      + "(step VARCHAR(400) PRIMARY KEY, checksum INT)";

  private final DataSource dataSource;

  public DatastoreMigrations(final DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Runs what is due and records it; returns the names of the steps that ran.
   */
  public List<String> migrate(final List<DatabaseMigrationStep> steps) throws Exception {
    List<String> ran = new ArrayList<>();
    try (Connection connection = dataSource.getConnection()) {
      connection.setAutoCommit(true);
      connection.createStatement().execute(CREATE_TABLE);
      for (DatabaseMigrationStep step : order(steps)) {
        Integer checksum = step instanceof RepeatableDatabaseMigrationStep
            ? ((RepeatableDatabaseMigrationStep) step).getChecksum()
            : Integer.valueOf(0);
        Optional<Integer> recorded = recorded(connection, name(step));
        if (recorded.isPresent() && (step.version().isPresent() || recorded.get().equals(checksum))) {
          continue;
        }
        log.info("Running migration step {}", name(step));
        step.migrate(connection);
        record(connection, name(step), checksum);
        ran.add(name(step));
      }
    }
    return ran;
  }

  private static String name(final DatabaseMigrationStep step) {
    return step.getClass().getName();
  }

  /**
   * Versioned steps by version, then repeatable steps, each after the one it depends on.
   */
  private static List<DatabaseMigrationStep> order(final List<DatabaseMigrationStep> steps) {
    List<DatabaseMigrationStep> ordered = new ArrayList<>();
    steps.stream()
        .filter(step -> step.version().isPresent())
        .sorted(Comparator.comparing(step -> new Version(step.version().get())))
        .forEach(ordered::add);
    List<DatabaseMigrationStep> pending = new ArrayList<>();
    steps.stream().filter(step -> step.version().isEmpty()).forEach(pending::add);
    while (!pending.isEmpty()) {
      DatabaseMigrationStep next = pending.stream()
          .filter(step -> pending.stream().noneMatch(other -> other != step && isDependency(step, other)))
          .findFirst()
          .orElseThrow(() -> new IllegalStateException("Cyclic migration dependencies: " + pending));
      pending.remove(next);
      ordered.add(next);
    }
    return ordered;
  }

  private static boolean isDependency(final DatabaseMigrationStep step, final DatabaseMigrationStep other) {
    DependsOn dependsOn = step.getClass().getAnnotation(DependsOn.class);
    return dependsOn != null && dependsOn.value().isInstance(other);
  }

  private static Optional<Integer> recorded(final Connection connection, final String step) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement("SELECT checksum FROM standin_migration WHERE step = ?")) {
      stmt.setString(1, step);
      try (ResultSet result = stmt.executeQuery()) {
        return result.next() ? Optional.of(result.getInt(1)) : Optional.empty();
      }
    }
  }

  private static void record(final Connection connection, final String step, final Integer checksum)
      throws SQLException
  {
    try (PreparedStatement stmt = connection.prepareStatement("MERGE INTO standin_migration KEY (step) VALUES (?, ?)")) {
      stmt.setString(1, step);
      stmt.setInt(2, checksum);
      stmt.executeUpdate();
    }
  }

  /**
   * Dotted version numbers, compared number by number.
   */
  private static class Version
      implements Comparable<Version>
  {
    private final int[] parts;

    private Version(final String version) {
      parts = java.util.Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(final Version other) {
      return java.util.Arrays.compare(parts, other.parts);
    }
  }
}
