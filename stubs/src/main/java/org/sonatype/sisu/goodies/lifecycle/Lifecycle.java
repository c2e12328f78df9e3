/*
 * Stand-in for the host's API (the repository manager cannot be had here): a component that is started and stopped (older package).
 */
package org.sonatype.sisu.goodies.lifecycle;

public interface Lifecycle
{
  void start() throws Exception;

  void stop() throws Exception;
}
