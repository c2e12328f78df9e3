/*
 * Sets the logger level for the com.telralix.nexus.usertoken logger hierarchy whenever the log
 * configuration is customized.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * {@link LogConfigurationCustomizer} implementation.
 */
@Named
@Singleton
public class LogConfigurationCustomizerImpl
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    // LoggerLevel.DEFAULT is passed rather than a fixed level, so this hierarchy takes the default
    // level.
    configuration.setLoggerLevel("com.telralix.nexus.usertoken", LoggerLevel.DEFAULT);
  }
}
