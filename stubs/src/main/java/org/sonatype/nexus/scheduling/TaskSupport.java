/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of tasks.
 */
package org.sonatype.nexus.scheduling;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
    implements Task
{
  @Override
  public Object call() throws Exception {
    log.info("Task '{}' started", getMessage());
    Object result = execute();
    log.info("Task '{}' finished", getMessage());
    return result;
  }

  protected abstract Object execute() throws Exception;
}
