/*
 * Looks up and deletes the user token of any named user, with the name taken from the path segment
 * bound to USER_NAME.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenStatusXO;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jetbrains.annotations.NonNls;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * User-token user REST resource.
 */
@Named
@Singleton
@Path(UserResource.RESOURCE_URI)
public class UserResource
    extends UserTokenResourceSupport
{
  public static final String USER_NAME = "userName";

  @NonNls
  public static final String RESOURCE_URI = "/usertoken/users/{" + USER_NAME + "}";

  @GET
  @Produces({APPLICATION_XML, APPLICATION_JSON})
  @RequiresPermissions("nexus:usertoken:user:read")
  public UserTokenStatusXO get(@PathParam(USER_NAME) final String userName) {
    UserTokenRecord record = getUserTokens().get(userName);
    // A missing record gives provisioned=false and leaves created unset. For example, an unknown
    // name yields only the provisioned flag, while a stored record also adds its creation time.
    UserTokenStatusXO status = new UserTokenStatusXO().withProvisioned(record != null);
    if (record != null) {
      status.setCreated(record.getCreated());
    }
    return status;
  }

  @DELETE
  @RequiresPermissions("nexus:usertoken:user:delete")
  public void delete(@HeaderParam("X-NX-AuthTicket") final String authTicket,
                     @Deprecated @HeaderParam("X-NX-UserToken-AuthTicket") final String legacyAuthTicket,
                     @PathParam(USER_NAME) final String userName)
  {
    // Unlike CurrentResource.delete, there is no ignoreAuthTicket() bypass: the ticket is
    // validated on every call before anything is removed.
    validateAuthTicket(authTicket, legacyAuthTicket);

    // remove is called whether or not the user has a record, since no lookup is made first.
    getUserTokens().remove(userName);
  }
}
