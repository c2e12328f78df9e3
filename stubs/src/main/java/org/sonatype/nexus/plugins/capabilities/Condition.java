/*
 * Stand-in for the host's API (the repository manager cannot be had here): a condition a capability's activation waits for.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface Condition
{
  boolean isSatisfied();
}
