/*
 * Stand-in for the host's API (the repository manager cannot be had here): checks the properties of a capability about to be added or updated.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;
import java.util.Optional;

public interface Validator
{
  /**
   * The reason the properties are refused, or empty when they pass.
   */
  Optional<String> validate(Map<String, String> properties);
}
