/*
 * Stand-in for the host's API (the repository manager cannot be had here): the ordered names of the realms in use.
 */
package org.sonatype.nexus.security.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmConfiguration
{
  private List<String> realmNames = new ArrayList<>();

  public List<String> getRealmNames() {
    return realmNames;
  }

  public void setRealmNames(final List<String> realmNames) {
    this.realmNames = new ArrayList<>(realmNames);
  }
}
