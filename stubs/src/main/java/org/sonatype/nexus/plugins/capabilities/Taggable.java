/*
 * Stand-in for the host's API (the repository manager cannot be had here): a capability descriptor with tags.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}
