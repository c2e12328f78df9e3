/*
 * Stand-in for the host's API (the repository manager cannot be had here): no user manager for a source.
 */
package org.sonatype.nexus.security.user;

public class NoSuchUserManagerException
    extends Exception
{
  public NoSuchUserManagerException(final String source) {
    super("User manager not found: " + source);
  }
}
