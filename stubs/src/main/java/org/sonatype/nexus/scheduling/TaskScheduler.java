/*
 * Stand-in for the host's API (the repository manager cannot be had here): the task scheduler.
 */
package org.sonatype.nexus.scheduling;

public interface TaskScheduler
{
  TaskConfiguration createTaskConfigurationInstance(String typeId);
}
