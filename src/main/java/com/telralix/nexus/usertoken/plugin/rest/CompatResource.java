/*
 * Serves deprecated XML-only endpoints under /compat/usertoken by translating raw XML strings with
 * a private XStream instance and forwarding to the injected AuthenticateResource and
 * CurrentResource. The XStream instance is built once in the constructor and shared by every
 * request. authenticate parses the body into a token, lets the authenticate resource produce a
 * ticket and serializes it back; current only serializes what CurrentResource.get returns.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.rest.model.AuthTicketXO;
import com.telralix.nexus.usertoken.plugin.rest.model.AuthTokenXO;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;
import com.thoughtworks.xstream.XStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.xstream.XStreamUtil;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path("/compat/usertoken")
@Deprecated
public class CompatResource
    extends ComponentSupport
    implements Resource
{
  private final AuthenticateResource authenticateResource;

  private final CurrentResource currentResource;

  private final XStream xstream;

  @Inject
  public CompatResource(final AuthenticateResource authenticateResource, final CurrentResource currentResource) {
    this.authenticateResource = Preconditions.checkNotNull(authenticateResource);
    this.currentResource = Preconditions.checkNotNull(currentResource);

    this.xstream = new XStream();
    XStreamUtil.configure(xstream);

    // The plugin's class loader lets XStream resolve the model classes, allowTypes limits which
    // classes it will build from input, and processAnnotations applies their XStream mappings.
    xstream.setClassLoader(getClass().getClassLoader());
    Class[] types = new Class[]{ AuthTokenXO.class, AuthTicketXO.class, UserTokenXO.class };
    xstream.allowTypes(types);
    xstream.processAnnotations(types);
  }

  @POST
  @Path("/authenticate")
  @Consumes({"application/xml"})
  @Produces({"application/xml"})
  public Response authenticate(final String payload) {
    Preconditions.checkNotNull(payload);
    // A document that maps to another allowed type, such as a UserTokenXO, still parses but then
    // fails this cast with ClassCastException.
    AuthTokenXO authToken = (AuthTokenXO) xstream.fromXML(payload);
    AuthTicketXO authTicket = authenticateResource.post(authToken);
    return Response.ok(xstream.toXML(authTicket)).build();
  }

  @GET
  @Path("/current")
  @Produces({"application/xml"})
  public Response current(@HeaderParam("X-NX-AuthTicket") final String authTicket,
                          @HeaderParam("X-NX-UserToken-AuthTicket") final String legacyAuthTicket)
  {
    // Both headers are passed on unchanged, so any ticket handling happens inside
    // CurrentResource.get.
    UserTokenXO userToken = currentResource.get(authTicket, legacyAuthTicket);
    return Response.ok(xstream.toXML(userToken)).build();
  }

}
