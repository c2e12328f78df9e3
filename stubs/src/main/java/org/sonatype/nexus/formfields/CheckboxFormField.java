/*
 * Stand-in for the host's API (the repository manager cannot be had here): a checkbox field.
 */
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    implements FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  @Override
  public String getId() {
    return id;
  }
}
