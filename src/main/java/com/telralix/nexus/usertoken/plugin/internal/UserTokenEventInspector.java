/*
 * Listens for expired user principals and removes tokens while the token service is enabled. An
 * event naming a user removes that user's token, and an event without a user id removes every
 * token the service judges invalid. @AllowConcurrentEvents lets the event bus call the handler
 * from several threads at once.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.security.events.UserPrincipalsExpired;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * User token event inspector.
 */
@Named
@Singleton
public class UserTokenEventInspector
    extends ComponentSupport
    implements EventSubscriber
{
  private final UserTokenService userTokens;

  @Inject
  public UserTokenEventInspector(final UserTokenService userTokens) {
    this.userTokens = Preconditions.checkNotNull(userTokens);
  }

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  @AllowConcurrentEvents
  public void on(final UserPrincipalsExpired event) {
    if (userTokens.isEnabled()) {
      String userId = event.getUserId();
      // A null user id takes the broader removeInvalid path instead of a per-user removal.
      if (userId != null) {
        userTokens.remove(userId);
      }
      else {
        userTokens.removeInvalid();
      }
    }
  }
}
