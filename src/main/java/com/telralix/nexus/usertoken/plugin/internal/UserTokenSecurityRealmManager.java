/*
 * Makes sure the user-token realm is in the host's realm list. It asks the RealmManager whether
 * the realm is enabled and, only when it is not, stores a new list with that realm at its head.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.usertoken.plugin.realm.UserTokenRealm;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.realm.RealmConfiguration;
import org.sonatype.nexus.security.realm.RealmManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps the user-token realm in the host's realm configuration.
 */
@Named
@Singleton
public class UserTokenSecurityRealmManager
    extends ComponentSupport
{
  private final RealmManager realmManager;

  @Inject
  public UserTokenSecurityRealmManager(final RealmManager realmManager) {
    this.realmManager = checkNotNull(realmManager);
  }

  /**
   * Puts the user-token realm first in the realm configuration, when it is not there yet.
   */
  public void enableSecurityRealm() {
    // Once the realm reports as enabled, a further call changes nothing, so calling this on every
    // start does not add the ID a second time.
    if (!isSecurityRealmActive()) {
      RealmConfiguration config = realmManager.getConfiguration();
      // The names go into a fresh list sized for one extra entry, so the configuration's own list
      // is not edited in place. With realms [A, B] the result is [user-token realm, A, B].
      List<String> realmNames = new ArrayList<>(config.getRealmNames().size() + 1);
      realmNames.add(UserTokenRealm.ID);
      realmNames.addAll(config.getRealmNames());
      config.setRealmNames(realmNames);
      realmManager.setConfiguration(config);
      log.debug("Enabled realm: {}", UserTokenRealm.ID);
    }
  }

  public boolean isSecurityRealmActive() {
    return realmManager.isRealmEnabled(UserTokenRealm.ID);
  }
}
