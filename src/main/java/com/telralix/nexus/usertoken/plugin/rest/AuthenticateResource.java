/*
 * Exposes the deprecated POST /usertoken/authenticate endpoint by handing each request to an
 * injected delegate AuthenticateResource from the wonderland package. The incoming token is copied
 * field by field into the delegate's own model type. The delegate returns a ticket, which is
 * copied back into this plugin's ticket model for the response. Apart from the delegate reference,
 * no state is kept between calls.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.rest.model.AuthTicketXO;
import com.telralix.nexus.usertoken.plugin.rest.model.AuthTokenXO;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;

/**
 * @see org.sonatype.nexus.wonderland.rest.AuthenticateResource
 */
@Named
@Singleton
@Path(AuthenticateResource.RESOURCE_URI)
@Deprecated
public class AuthenticateResource
    extends ComponentSupport
    implements Resource
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/authenticate";

  private final org.sonatype.nexus.wonderland.rest.AuthenticateResource delegateResource;

  public AuthenticateResource() {
    // Any direct call fails with Error, so working instances come only from the injected
    // constructor below.
    throw new Error();
  }

  @Inject
  public AuthenticateResource(final org.sonatype.nexus.wonderland.rest.AuthenticateResource delegateResource) {
    this.delegateResource = Preconditions.checkNotNull(delegateResource);
  }

  @POST
  @Consumes({"application/xml", "application/json"})
  @Produces({"application/xml", "application/json"})
  public AuthTicketXO post(final AuthTokenXO token) {
    // A null body fails here with NullPointerException before any conversion or delegation
    // happens.
    Preconditions.checkNotNull(token);
    org.sonatype.nexus.wonderland.model.AuthTicketXO ticket = delegateResource.post(convert(token));
    return convert(ticket);
  }

  private org.sonatype.nexus.wonderland.model.AuthTokenXO convert(final AuthTokenXO token) {
    // (explicit) conversion fields
    return new org.sonatype.nexus.wonderland.model.AuthTokenXO()
        .withU(token.getU())
        .withP(token.getP());
  }

  private AuthTicketXO convert(final org.sonatype.nexus.wonderland.model.AuthTicketXO ticket) {
    // (explicit) conversion fields
    return new AuthTicketXO()
        .withT(ticket.getT());
  }
}
