/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of task descriptors.
 */
package org.sonatype.nexus.scheduling;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
    implements TaskDescriptor
{
  private final String id;

  private final Class<? extends Task> type;

  private final String name;

  private final boolean visible;

  private final boolean exposed;

  /**
   * The form fields are stored but nothing here returns them, unlike the host's TaskDescriptor,
   * which offers getFormFields().
   */
  private final List<FormField> formFields;

  public TaskDescriptorSupport(final String id,
                               final Class<? extends Task> type,
                               final String name,
                               final boolean visible,
                               final boolean exposed,
                               final FormField... formFields)
  {
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
    this.name = checkNotNull(name);
    this.visible = visible;
    this.exposed = exposed;
    this.formFields = Arrays.asList(formFields);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<? extends Task> getType() {
    return type;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public boolean isExposed() {
    return exposed;
  }
}
