/*
 * Stand-in for the host's API (the repository manager cannot be had here): marks members open to internal callers.
 */
package org.sonatype.sisu.goodies.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface InternalAccessible
{
}
