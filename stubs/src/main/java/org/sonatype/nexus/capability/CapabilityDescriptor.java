/*
 * Stand-in for the host's API (the repository manager cannot be had here): describes a capability type.
 */
package org.sonatype.nexus.capability;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

public interface CapabilityDescriptor
{
  CapabilityType type();

  String name();

  List<FormField> formFields();

  Validator validator();

  String about();

  boolean isExposed();

  boolean isHidden();
}
