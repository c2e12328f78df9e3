/*
 * Reads and deletes the user token of the calling user over /usertoken/current. Both methods
 * follow the same order: unless ignoreAuthTicket() holds, the ticket headers are validated first,
 * and only then is the store from getUserTokens() asked for the current record. GET turns that
 * record into a UserTokenXO carrying the name code, the pass code and the creation time. DELETE
 * removes tokens by the record's user name.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jetbrains.annotations.NonNls;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * User-token current-user REST resource.
 */
@Named
@Singleton
@Path(CurrentResource.RESOURCE_URI)
public class CurrentResource
  extends UserTokenResourceSupport
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/current";

  @GET
  @Produces({ APPLICATION_XML, APPLICATION_JSON })
  @RequiresPermissions("nexus:usertoken:current:read")
  public UserTokenXO get(@HeaderParam("X-NX-AuthTicket") final String authTicket,
                         @Deprecated @HeaderParam("X-NX-UserToken-AuthTicket") final String legacyAuthTicket)
  {
    // When ignoreAuthTicket() is true, neither header is looked at; otherwise both are passed on,
    // including the deprecated one.
    if (ignoreAuthTicket()) {
      log.debug("Ignoring auth-ticket for external user");
    }
    else {
      validateAuthTicket(authTicket, legacyAuthTicket);
    }

    UserTokenRecord record = getUserTokens().current(true);

    // explicit conversion to customize on-the-wire representation
    return new UserTokenXO()
        .withNameCode(record.getUserToken().getNameCode())
        .withPassCode(new String(record.getUserToken().getPassCode())) // char[] -> String
        .withCreated(record.getCreated());
  }

  @DELETE
  @RequiresPermissions("nexus:usertoken:current:delete")
  public void delete(@HeaderParam("X-NX-AuthTicket") final String authTicket,
                     @Deprecated @HeaderParam("X-NX-UserToken-AuthTicket") final String legacyAuthTicket)
  {
    if (ignoreAuthTicket()) {
      log.debug("Ignoring auth-ticket for external user");
    }
    else {
      validateAuthTicket(authTicket, legacyAuthTicket);
    }

    // Unlike get, which passes true, this call passes false and then allows for a null result.
    UserTokenRecord record = getUserTokens().current(false);

    // if null, nothing is provisioned
    if (record != null) {
      // Removal goes by the user name taken from the stored record, not by any value in the
      // request.
      getUserTokens().remove(record.getUserName());
    }
  }
}
