/*
 * Shared base for the user-token REST resources. Injection stores the token and auth-ticket
 * services and reads the nexus.usertoken.noPopUps system property, which defaults to false.
 * Subclasses reach the token service through getUserTokens and check request tickets with
 * validateAuthTicket, which answers 400 for a missing ticket and 403 for one that cannot be
 * redeemed. ignoreAuthTicket is true only when the switch is on and the token service reports an
 * external user.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.util.SystemPropertiesHelper;
import org.sonatype.nexus.wonderland.AuthTicketService;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * {@link Resource} support.
 */
public abstract class UserTokenResourceSupport
    extends ComponentSupport
    implements Resource
{
  /**
   * @deprecated user-clients should send main Nexus authentication-ticket as well
   */
  @Deprecated
  @NonNls
  public static final String AUTH_TICKET_HEADER = "X-NX-UserToken-AuthTicket";

  private UserTokenService userTokens;

  private AuthTicketService authTickets;

  private boolean noPopUps;

  @Inject
  public void installComponents(final UserTokenService userTokens, final AuthTicketService authTickets) {
    // Null arguments fail here with NullPointerException, so both fields are non-null once
    // injection has run.
    this.userTokens = Preconditions.checkNotNull(userTokens);
    this.authTickets = Preconditions.checkNotNull(authTickets);

    // Set when we need to disable our user-token password pop-ups
    this.setNoPopUps(SystemPropertiesHelper.getBoolean("nexus.usertoken.noPopUps", false));
  }

  /**
   * Throws IllegalStateException if called before installComponents has run.
   */
  protected UserTokenService getUserTokens() {
    Preconditions.checkState(userTokens != null);
    return userTokens;
  }

  /**
   * The legacy header is read only when the standard one is absent, so a bad standard ticket is
   * not retried with the legacy one.
   */
  protected void validateAuthTicket(final String authTicket, final String legacyAuthTicket) {
    // Prefer the new one
    String ticket = (authTicket != null) ? authTicket : legacyAuthTicket;

    log.debug("Validating authentication ticket: {}", ticket);

    // Validate the ticket, which can not be null
    if (ticket == null) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "Missing authentication ticket");
    }

    if (!authTickets.redeemTicket(ticket)) {
      throw new WebApplicationMessageException(Response.Status.FORBIDDEN, "Invalid authentication ticket");
    }
  }

  protected boolean isNoPopUps() {
    return noPopUps;
  }

  /**
   * Package-private so tests can flip the switch without setting the system property.
   */
  @VisibleForTesting
  void setNoPopUps(final boolean noPopUps) {
    this.noPopUps = noPopUps;
  }

  protected boolean ignoreAuthTicket() {
    return (noPopUps && userTokens.isExternalUser());
  }
}
