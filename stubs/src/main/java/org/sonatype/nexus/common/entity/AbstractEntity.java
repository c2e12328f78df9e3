/*
 * Stand-in for the host's API (the repository manager cannot be had here): an entity with the metadata of the stored record it was read from.
 */
package org.sonatype.nexus.common.entity;

public abstract class AbstractEntity
{
  private Object entityMetadata;

  public Object getEntityMetadata() {
    return entityMetadata;
  }

  public void setEntityMetadata(final Object entityMetadata) {
    this.entityMetadata = entityMetadata;
  }
}
