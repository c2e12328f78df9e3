/*
 * Stand-in for the host's API (the repository manager cannot be had here): a MyBatis data-access mapper.
 */
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
  /**
   * Creates the mapper's tables and indexes where absent; the host calls it once the data store is
   * open.
   */
  void createSchema();
}
