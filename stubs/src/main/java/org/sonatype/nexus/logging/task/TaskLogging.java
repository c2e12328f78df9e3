/*
 * Stand-in for the host's API (the repository manager cannot be had here): where a task logs.
 */
package org.sonatype.nexus.logging.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskLogging
{
  TaskLogType value();
}
