/*
 * Stand-in for the host's API (the repository manager cannot be had here): tells whether the current thread replays events replicated from another node; the stand-in host has none.
 */
package org.sonatype.nexus.common.event;

public final class EventHelper
{
  private EventHelper() {
  }

  public static boolean isReplicating() {
    return false;
  }
}
