/*
 * Stand-in for the host's API (the repository manager cannot be had here): describes a task type.
 */
package org.sonatype.nexus.scheduling;

public interface TaskDescriptor
{
  String getId();

  String getName();

  Class<? extends Task> getType();

  boolean isVisible();

  boolean isExposed();
}
