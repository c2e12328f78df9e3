/*
 * Stand-in for the host's API (the repository manager cannot be had here): thrown when a running task sees it was cancelled.
 */
package org.sonatype.nexus.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final String message) {
    super(message);
  }
}
