/*
 * Stand-in for the host's API (the repository manager cannot be had here): hands data-access mappers of the current data session.
 */
package org.sonatype.nexus.datastore.api;

public interface DataSessionSupplier
{
  /**
   * The mapper of the given type, working in the current transaction when there is one.
   */
  <T extends DataAccess> T access(Class<T> type);
}
