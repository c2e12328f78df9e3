/*
 * Stand-in for the host's API (the repository manager cannot be had here): security configuration a plug-in contributes.
 */
package org.sonatype.security.realms.tools;

public interface StaticSecurityResource
{
  String getResourcePath();
}
