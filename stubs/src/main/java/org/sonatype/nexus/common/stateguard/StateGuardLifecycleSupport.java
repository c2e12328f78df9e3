/*
 * Stand-in for the host's API (the repository manager cannot be had here): a component with a guarded start and stop.
 */
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.lifecycle.Lifecycle;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
    implements Lifecycle
{
  public static final class State
  {
    public static final String NEW = "NEW";

    public static final String STARTED = "STARTED";

    public static final String STOPPED = "STOPPED";

    private State() {
    }
  }

  private volatile String state = State.NEW;

  public boolean isStarted() {
    return State.STARTED.equals(state);
  }

  @Override
  public synchronized void start() throws Exception {
    // A repeated start or stop is skipped silently here, whereas the library's state guard throws
    // when a transition starts from a state it does not allow.
    if (!isStarted()) {
      doStart();
      state = State.STARTED;
    }
  }

  @Override
  public synchronized void stop() throws Exception {
    if (isStarted()) {
      doStop();
      state = State.STOPPED;
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
