/*
 * Stand-in for the host's API (the repository manager cannot be had here): marks a JAX-RS resource.
 */
package org.sonatype.sisu.siesta.common;

public interface Resource
{
}
