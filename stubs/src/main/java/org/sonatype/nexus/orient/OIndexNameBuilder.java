/*
 * Stand-in for the host's API (the repository manager cannot be had here): builds OrientDB index names: type_property_idx.
 */
package org.sonatype.nexus.orient;

import static com.google.common.base.Preconditions.checkState;

public class OIndexNameBuilder
{
  private String type;

  private String property;

  public OIndexNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public OIndexNameBuilder property(final String property) {
    this.property = property;
    return this;
  }

  public String build() {
    checkState(type != null && property != null, "Missing type or property");
    return type + "_" + property + "_idx";
  }
}
