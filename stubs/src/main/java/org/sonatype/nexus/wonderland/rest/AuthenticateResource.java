/*
 * Stand-in for the host's API (the repository manager cannot be had here): checks a user name and password and issues an authentication ticket for them.
 */
package org.sonatype.nexus.wonderland.rest;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.wonderland.AuthTicketService;
import org.sonatype.nexus.wonderland.model.AuthTicketXO;
import org.sonatype.nexus.wonderland.model.AuthTokenXO;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("/wonderland/authenticate")
public class AuthenticateResource
    extends ComponentSupport
    implements Resource
{
  private final AuthTicketService authTickets;

  @Inject
  public AuthenticateResource(final AuthTicketService authTickets) {
    this.authTickets = checkNotNull(authTickets);
  }

  @POST
  public AuthTicketXO post(final AuthTokenXO token) {
    checkNotNull(token);
    try {
      // In this stub the u and p fields go to authentication as given, unlike the host's resource,
      // which decodes both from base64 first.
      SecurityUtils.getSecurityManager().authenticate(new UsernamePasswordToken(token.getU(), token.getP()));
    }
    catch (AuthenticationException e) {
      log.debug("Authentication failed for: {}", token.getU());
      throw new WebApplicationMessageException(Response.Status.FORBIDDEN, "\"Authentication failed\"",
          "application/json");
    }
    return new AuthTicketXO().withT(authTickets.createTicket(token.getU()));
  }
}
