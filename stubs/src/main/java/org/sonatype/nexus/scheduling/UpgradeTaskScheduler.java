/*
 * Stand-in for the host's API (the repository manager cannot be had here): runs tasks that upgrades ask for, once the host has started.
 */
package org.sonatype.nexus.scheduling;

public interface UpgradeTaskScheduler
{
  void schedule(TaskConfiguration configuration);
}
