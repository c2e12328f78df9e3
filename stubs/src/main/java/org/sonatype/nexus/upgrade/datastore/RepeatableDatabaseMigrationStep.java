/*
 * Stand-in for the host's API (the repository manager cannot be had here): a migration step that runs again whenever its checksum changes.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.util.Optional;

public interface RepeatableDatabaseMigrationStep
    extends DatabaseMigrationStep
{
  Integer getChecksum();

  @Override
  default Optional<String> version() {
    return Optional.empty();
  }
}
