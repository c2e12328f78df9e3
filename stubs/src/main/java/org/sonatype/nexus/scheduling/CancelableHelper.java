/*
 * Stand-in for the host's API (the repository manager cannot be had here): checks whether the running task was cancelled; a cancel interrupts the task's thread.
 */
package org.sonatype.nexus.scheduling;

public final class CancelableHelper
{
  private CancelableHelper() {
  }

  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskInterruptedException("Task was cancelled");
    }
  }
}
