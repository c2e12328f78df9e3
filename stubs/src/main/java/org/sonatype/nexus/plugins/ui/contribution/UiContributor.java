/*
 * Stand-in for the host's API (the repository manager cannot be had here): contributes a plug-in's UI scripts.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.List;

public interface UiContributor
{
  UiContribution contribute(boolean develop);

  class UiContribution
  {
    private final String module;

    private final List<String> dependencies;

    public UiContribution(final String module, final List<String> dependencies) {
      this.module = module;
      this.dependencies = dependencies;
    }

    @Override
    public String toString() {
      return module + " " + dependencies;
    }
  }
}
