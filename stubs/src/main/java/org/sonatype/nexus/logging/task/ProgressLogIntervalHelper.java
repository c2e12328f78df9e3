/*
 * Stand-in for the host's API (the repository manager cannot be had here): logs progress at most once per interval.
 */
package org.sonatype.nexus.logging.task;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;

public class ProgressLogIntervalHelper
    implements AutoCloseable
{
  private final Logger log;

  private final long intervalNanos;

  private long last = System.nanoTime();

  private String lastMessage;

  private Object[] lastArgs;

  public ProgressLogIntervalHelper(final Logger log, final int intervalSeconds) {
    this.log = checkNotNull(log);
    this.intervalNanos = TimeUnit.SECONDS.toNanos(intervalSeconds);
  }

  public void info(final String message, final Object... args) {
    lastMessage = message;
    lastArgs = args;
    long now = System.nanoTime();
    if (now - last >= intervalNanos) {
      last = now;
      log.info(message, args);
    }
  }

  /**
   * Logs the last progress once more.
   */
  @Override
  public void close() {
    if (lastMessage != null) {
      log.info(lastMessage, lastArgs);
    }
  }
}
