/*
 * Stand-in for the host's API (the repository manager cannot be had here): the realms the host offers and the ones in use.
 */
package org.sonatype.nexus.security.realm;

import java.util.List;

public interface RealmManager
{
  List<SecurityRealm> getAvailableRealms(boolean includeHidden);

  RealmConfiguration getConfiguration();

  void setConfiguration(RealmConfiguration configuration);

  boolean isRealmEnabled(String realmName);
}
