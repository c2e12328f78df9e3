/*
 * Stand-in for the host's API (the repository manager cannot be had here): marks a component registered on the event bus.
 */
package org.sonatype.nexus.events;

public interface EventSubscriber
{
}
