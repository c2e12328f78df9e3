/*
 * Stand-in for the host's API (the repository manager cannot be had here): builds OrientDB class names: [prefix_]type.
 */
package org.sonatype.nexus.orient;

import static com.google.common.base.Preconditions.checkState;

public class OClassNameBuilder
{
  private String prefix;

  private String type;

  public OClassNameBuilder prefix(final String prefix) {
    this.prefix = prefix;
    return this;
  }

  public OClassNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public String build() {
    checkState(type != null, "Missing type");
    return (prefix == null ? "" : prefix + "_") + type;
  }
}
