/*
 * Stand-in for the host's API (the repository manager cannot be had here): a task that can be cancelled.
 */
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
