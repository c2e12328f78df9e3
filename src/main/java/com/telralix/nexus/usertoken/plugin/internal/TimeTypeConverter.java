package com.telralix.nexus.usertoken.plugin.internal;

import javax.inject.Named;

/**
 * Plugin-local {@link org.sonatype.sisu.goodies.inject.converter.TimeTypeConverter}.
 */
@Named
public class TimeTypeConverter
    extends org.sonatype.sisu.goodies.inject.converter.TimeTypeConverter
{
}
