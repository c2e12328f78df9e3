/*
 * Stand-in for the host's API (the repository manager cannot be had here): names an ExtDirect action.
 */
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectAction
{
  String[] action() default {};
}
