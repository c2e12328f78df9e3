/*
 * Stand-in for the host's API (the repository manager cannot be had here): what a unique-key violation in the data store becomes.
 */
package org.sonatype.nexus.datastore.api;

public class DuplicateKeyException
    extends RuntimeException
{
  public DuplicateKeyException(final Throwable cause) {
    super(cause);
  }
}
