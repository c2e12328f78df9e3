/*
 * Stand-in for the host's API (the repository manager cannot be had here): logger levels.
 */
package org.sonatype.nexus.log;

public enum LoggerLevel
{
  TRACE, DEBUG, INFO, WARN, ERROR, OFF, DEFAULT
}
