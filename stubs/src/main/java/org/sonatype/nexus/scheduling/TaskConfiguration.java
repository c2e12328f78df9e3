/*
 * Stand-in for the host's API (the repository manager cannot be had here): the configuration of one scheduled task.
 */
package org.sonatype.nexus.scheduling;

import java.util.UUID;

public class TaskConfiguration
{
  private final String id = UUID.randomUUID().toString();

  private final String typeId;

  public TaskConfiguration(final String typeId) {
    this.typeId = typeId;
  }

  public String getId() {
    return id;
  }

  public String getTypeId() {
    return typeId;
  }

  @Override
  public String toString() {
    return typeId + "/" + id;
  }
}
