/*
 * Reads and updates the global user-token settings through the store from getUserTokens(), with
 * each method guarded by its own read or update permission.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.telralix.nexus.usertoken.plugin.rest.model.SettingsXO;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jetbrains.annotations.NonNls;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * User-token settings REST resource.
 */
@Named
@Singleton
@Path(SettingsResource.RESOURCE_URI)
public class SettingsResource
    extends UserTokenResourceSupport
{
  @NonNls
  public static final String RESOURCE_URI = "/usertoken/settings";

  @GET
  @Produces({APPLICATION_XML, APPLICATION_JSON})
  @RequiresPermissions("nexus:usertoken:settings:read")
  public SettingsXO get() {
    // Each flag is read from the store at call time, so the result reflects the stored state
    // rather than any request.
    return new SettingsXO()
        .withEnabled(getUserTokens().isEnabled())
        .withProtectContent(getUserTokens().isProtectContent())
        .withRealmConfigured(getUserTokens().isRealmConfigured());
  }

  @PUT
  @Consumes({APPLICATION_XML, APPLICATION_JSON})
  @Produces({APPLICATION_XML, APPLICATION_JSON})
  @RequiresPermissions("nexus:usertoken:settings:update")
  public SettingsXO put(final SettingsXO settings) {
    // Only enabled and protectContent are written; a realmConfigured value in the body is ignored.
    // A null body fails here with NullPointerException.
    getUserTokens().setEnabled(settings.isEnabled());
    getUserTokens().setProtectContent(settings.isProtectContent());

    // Re-reading through get() returns what the store holds after both setters have run.
    return get();
  }
}
