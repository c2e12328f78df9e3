/*
 * Stand-in for the host's API (the repository manager cannot be had here): lets a plug-in set logger levels.
 */
package org.sonatype.nexus.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String name, LoggerLevel level);
  }
}
