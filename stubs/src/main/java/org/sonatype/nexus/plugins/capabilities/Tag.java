/*
 * Stand-in for the host's API (the repository manager cannot be had here): a key and value that tags a capability type.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class Tag
{
  public static final String CATEGORY = "Category";

  private final String key;

  private final String value;

  private Tag(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return ImmutableSet.copyOf(tags);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
