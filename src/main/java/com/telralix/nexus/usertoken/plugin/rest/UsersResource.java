/*
 * Serves DELETE on /usertoken/users, calling removeAll on the token service once the caller holds
 * the nexus:usertoken:users:delete permission and presents a redeemable ticket.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jetbrains.annotations.NonNls;

/**
 * A non-specific User-Token resource which acts on all Users.
 */
@Named
@Singleton
@Path(UsersResource.RESOURCE_URI)
public class UsersResource
  extends UserTokenResourceSupport
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/users";

  @DELETE
  @RequiresPermissions("nexus:usertoken:users:delete")
  public void delete(
      @HeaderParam("X-NX-AuthTicket") final String authTicket,
      @Deprecated @HeaderParam(AUTH_TICKET_HEADER) final String legacyAuthTicket)
  {
    // Ticket validation comes first, so a missing or rejected ticket throws before anything is
    // removed.
    validateAuthTicket(authTicket, legacyAuthTicket);

    getUserTokens().removeAll();
  }
}
