/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of capabilities; the registry initialises, activates and passivates them.
 */
package com.telralix.nexus.plugin.support.capability;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.template.TemplateParameters;

import static com.google.common.base.Preconditions.checkState;

public abstract class CapabilitySupport<C>
    extends ComponentSupport
{
  private CapabilityContext context;

  private final Conditions conditions = new Conditions();

  private final LicensingConditions licensingConditions = new LicensingConditions();

  public void init(final CapabilityContext context) {
    this.context = context;
  }

  protected CapabilityContext context() {
    checkState(context != null, "Capability was not initialised");
    return context;
  }

  protected Conditions conditions() {
    return conditions;
  }

  protected LicensingConditions licensingConditions() {
    return licensingConditions;
  }

  protected abstract C createConfig(Map<String, String> properties);

  public Condition activationCondition() {
    return () -> true;
  }

  public void activate() throws Exception {
    onActivate(createConfig(context().properties()));
  }

  public void passivate() throws Exception {
    onPassivate(createConfig(context().properties()));
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  public String description() throws Exception {
    return renderDescription();
  }

  public String status() throws Exception {
    return renderStatus();
  }

  protected String renderDescription() throws Exception {
    return null;
  }

  protected String renderStatus() throws Exception {
    return null;
  }

  protected String render(final String template, final Map<String, Object> parameters) {
    return TemplateParameters.render(getClass(), template, parameters);
  }
}
