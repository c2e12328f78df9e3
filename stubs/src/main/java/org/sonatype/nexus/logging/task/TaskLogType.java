/*
 * Stand-in for the host's API (the repository manager cannot be had here): where a task logs.
 */
package org.sonatype.nexus.logging.task;

public enum TaskLogType
{
  NEXUS_LOG_ONLY, TASK_LOG_ONLY, BOTH
}
