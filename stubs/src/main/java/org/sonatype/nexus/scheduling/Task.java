/*
 * Stand-in for the host's API (the repository manager cannot be had here): a task the scheduler runs.
 */
package org.sonatype.nexus.scheduling;

public interface Task
{
  String getMessage();

  Object call() throws Exception;
}
