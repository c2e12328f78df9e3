/*
 * Stand-in for the host's API (the repository manager cannot be had here): several model versions an upgrade step needs first.
 */
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dependencies
{
  DependsOn[] value();
}
