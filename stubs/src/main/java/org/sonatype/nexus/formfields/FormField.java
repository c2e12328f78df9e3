/*
 * Stand-in for the host's API (the repository manager cannot be had here): a field of a configuration form.
 */
package org.sonatype.nexus.formfields;

public interface FormField
{
  String getId();
}
