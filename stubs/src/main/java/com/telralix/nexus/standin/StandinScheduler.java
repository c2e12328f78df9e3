/*
 * Stand-in host: the task scheduler. Task types come from their descriptors; a scheduled task runs
 * once the host has booted, as a new instance from the injector.
 */
package com.telralix.nexus.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.inject.Injector;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;

import static com.google.common.base.Preconditions.checkArgument;

@Singleton
public class StandinScheduler
    extends ComponentSupport
    implements TaskScheduler, UpgradeTaskScheduler
{
  private final Injector injector;

  private final Map<String, TaskDescriptor> descriptors;

  private final List<TaskConfiguration> pending = new ArrayList<>();

  private final List<String> scheduled = new ArrayList<>();

  private final List<String> ran = new ArrayList<>();

  private boolean booted;

  @Inject
  public StandinScheduler(final Injector injector, final Map<String, TaskDescriptor> descriptors) {
    this.injector = injector;
    this.descriptors = descriptors;
  }

  public Map<String, TaskDescriptor> getDescriptors() {
    return descriptors;
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    checkArgument(descriptors.containsKey(typeId), "Unknown task type: %s", typeId);
    return new TaskConfiguration(typeId);
  }

  @Override
  public synchronized void schedule(final TaskConfiguration configuration) {
    log.info("Scheduled task {}", configuration);
    pending.add(configuration);
    scheduled.add(configuration.getTypeId());
    if (booted) {
      runPending();
    }
  }

  /**
   * Called once the host has booted: runs what was scheduled until then, and from now on what is
   * scheduled at once.
   */
  public synchronized void booted() {
    booted = true;
    runPending();
  }

  private void runPending() {
    List<TaskConfiguration> due = new ArrayList<>(pending);
    pending.clear();
    for (TaskConfiguration configuration : due) {
      try {
        run(configuration.getTypeId());
      }
      catch (Exception e) {
        log.warn("Task {} failed", configuration, e);
      }
    }
  }

  /**
   * Runs a task of the type now, in this thread.
   */
  public Object run(final String typeId) throws Exception {
    checkArgument(descriptors.containsKey(typeId), "Unknown task type: %s", typeId);
    Object result = injector.getInstance(descriptors.get(typeId).getType()).call();
    synchronized (this) {
      ran.add(typeId);
    }
    return result;
  }

  /**
   * The types of the tasks scheduled so far, in order.
   */
  public synchronized List<String> scheduled() {
    return List.copyOf(scheduled);
  }

  /**
   * The types of the tasks run so far, in order.
   */
  public synchronized List<String> ran() {
    return List.copyOf(ran);
  }
}
