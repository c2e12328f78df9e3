/*
 * Stand-in for the host's API (the repository manager cannot be had here): a migration step that must run before this one.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn
{
  Class<? extends DatabaseMigrationStep> value();
}
