/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of capability descriptors; about texts are Velocity templates beside the descriptor class.
 */
package org.sonatype.nexus.capability.support;

import javax.inject.Inject;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.support.validator.Validators;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * Descriptors start not exposed and not hidden, get validators only once injected, and about()
 * gives null unless renderAbout is overridden; a render failure is logged and gives null.
 */
public abstract class CapabilityDescriptorSupport
    extends ComponentSupport
    implements CapabilityDescriptor
{
  private boolean exposed;

  private boolean hidden;

  private Validators validators;

  @Inject
  public void installValidators(final Validators validators) {
    this.validators = validators;
  }

  protected Validators validators() {
    return validators;
  }

  @Override
  public boolean isExposed() {
    return exposed;
  }

  protected void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  protected void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  @Override
  public String about() {
    try {
      return renderAbout();
    }
    catch (Exception e) {
      log.warn("Failed to render about text of {}", type(), e);
      return null;
    }
  }

  protected String renderAbout() throws Exception {
    return null;
  }

  protected String render(final String template) {
    return TemplateParameters.render(getClass(), template, new TemplateParameters().get());
  }
}
