/*
 * Stand-in for the host's API (the repository manager cannot be had here): an upgrade step of a model from one version to the next.
 */
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Upgrades
{
  String model();

  String from();

  String to();
}
