/*
 * Stand-in for the host's API (the repository manager cannot be had here): adds value sources to a settings-template interpolator.
 */
package com.telralix.nexus.rest.templates.settings.api;

import org.codehaus.plexus.interpolation.Interpolator;

public interface TemplateInterpolatorCustomizer
{
  void customize(Interpolator interpolator);
}
