/*
 * Stand-in for the host's API (the repository manager cannot be had here): a component's human description.
 */
package org.sonatype.nexus.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Description
{
  String value();
}
