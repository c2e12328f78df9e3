/*
 * Stand-in host: renders settings templates (say, a build tool's settings file) for the current
 * user, through the template-interpolator customizers handed to it.
 */
package com.telralix.nexus.standin;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.telralix.nexus.rest.templates.settings.api.TemplateInterpolatorCustomizer;
import org.codehaus.plexus.interpolation.InterpolationException;
import org.codehaus.plexus.interpolation.RegexBasedInterpolator;

@Singleton
public class SettingsTemplates
{
  private final Set<TemplateInterpolatorCustomizer> customizers;

  @Inject
  public SettingsTemplates(final Set<TemplateInterpolatorCustomizer> customizers) {
    this.customizers = customizers;
  }

  /**
   * Expressions no customizer knows stay as written.
   */
  public String render(final String template) throws InterpolationException {
    RegexBasedInterpolator interpolator = new RegexBasedInterpolator();
    customizers.forEach(customizer -> customizer.customize(interpolator));
    return interpolator.interpolate(template);
  }
}
