/*
 * Stand-in for the host's API (the repository manager cannot be had here): names the editions that load a component; the stand-in host is such an edition.
 */
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionalOnEdition
{
  boolean pro() default false;

  boolean cloud() default false;
}
