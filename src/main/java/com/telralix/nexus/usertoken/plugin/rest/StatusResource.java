/*
 * Answers GET /usertoken/status with whether user tokens are enabled and with the isNoPopUps()
 * flag, both read fresh on each call.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.rest.model.StatusXO;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NonNls;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Named
@Singleton
@Path(StatusResource.RESOURCE_URI)
public class StatusResource
    extends UserTokenResourceSupport
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/status";

  /**
   * Unlike the get methods of the settings, current and user resources, this one carries no
   * RequiresPermissions annotation.
   */
  @GET
  @Produces({APPLICATION_XML, APPLICATION_JSON})
  public StatusXO get() {
    return new StatusXO()
        .withEnabled(getUserTokens().isEnabled())
        .withNoPopUps(isNoPopUps());
  }
}
