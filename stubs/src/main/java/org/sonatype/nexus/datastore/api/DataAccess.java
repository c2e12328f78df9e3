/*
 * Stand-in for the host's API (the repository manager cannot be had here): marks a MyBatis data-access mapper.
 */
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
}
