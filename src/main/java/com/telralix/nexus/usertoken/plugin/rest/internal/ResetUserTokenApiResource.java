/*
 * JSON REST resource that deletes a user's token for a given user and realm. A reset runs checks
 * in a fixed order: the user-token feature must be enabled (otherwise 400), the realm must be an
 * available authentication realm (otherwise 422), and the user must exist (otherwise 404). Only
 * when all three pass is the token removed through UserTokenService. Realm ids are checked against
 * the available realms reported by RealmManager, kept only if they appear in the authentication
 * realms computed once from the user managers at construction. Subclasses supply the URI path and
 * the injection.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.rest.internal.resources.doc.ResetUserTokenApiResourceDoc;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.realm.SecurityRealm;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;

@Consumes({"application/json"})
@Produces({"application/json"})
public abstract class ResetUserTokenApiResource
    extends ComponentSupport
    implements Resource, ResetUserTokenApiResourceDoc
{
  // Realm id that getAllRealmIds rewrites to NEXUS_AUTHENTICATING_REALM, so a client must send the
  // authenticating name.
  public static final String NEXUS_AUTHORIZING_REALM = "NexusAuthorizingRealm";

  public static final String NEXUS_AUTHENTICATING_REALM = "NexusAuthenticatingRealm";

  private final UserTokenService userTokenService;

  private final SecuritySystem securitySystem;

  private final RealmManager realmManager;

  // Fixed when the resource is built; user managers added later are not reflected until a new
  // instance is created.
  private final List<String> authenticationRealms;

  /**
   * Creates a new {@link ResetUserTokenApiResource} instance.
   *
   * @param userTokenService user token service
   * @param securitySystem   security system
   * @param realmManager     to retrieve the realm manager
   * @param userManagers     for all authentication realms
   */
  protected ResetUserTokenApiResource(
      final UserTokenService userTokenService,
      final SecuritySystem securitySystem,
      final RealmManager realmManager,
      final List<UserManager> userManagers)
  {
    this.userTokenService = Preconditions.checkNotNull(userTokenService);
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
    this.realmManager = Preconditions.checkNotNull(realmManager);
    // Throws NullPointerException when the list is null, before the realms are computed.
    this.authenticationRealms = AnonymousHelper.getAuthenticationRealms(Preconditions.checkNotNull(userManagers));
  }

  /**
   * @param userId the user to reset the user token for, must be filled in
   * @param realm the realm associated with the user
   */
  @DELETE
  @Path("{userId}/{realm}/user-token-reset")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:delete")
  @Override
  public void reset(
      @NotNull @PathParam("userId") final String userId,
      @NotNull @PathParam("realm") final String realm)
  {
    // The feature check comes first, so when tokens are disabled every request gets 400 even if
    // the realm or user is invalid.
    checkIfUserTokenServiceIsEnabled();
    validateRealm(realm);

    //Ensure the user exists.
    try {
      // The return value is ignored; the call serves only to raise UserNotFoundException for an
      // unknown user.
      securitySystem.getUser(userId);
    }
    catch (UserNotFoundException unfe) {
      // handleUserNotFound always throws, so an unknown user never reaches the removal below.
      handleUserNotFound(userId, unfe);
    }

    //If there is a token, remove it.
    userTokenService.remove(userId, realm);
  }

  private void checkIfUserTokenServiceIsEnabled() {
    if (!userTokenService.isEnabled()) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "\"User tokens are not enabled.\"",
          "application/json");
    }
  }

  // Realm matching is exact and case-sensitive, and the list is rebuilt from RealmManager on every
  // request.
  private void validateRealm(final String realm) {
    List<String> securityRealmIds = getAllRealmIds();
    if (securityRealmIds.stream().noneMatch(r -> r.equals(realm))) {
      // 422 Unprocessable Entity
      throw new WebApplicationMessageException(422, "\"Realm name is not valid.\"", "application/json");
    }
  }

  // For example, available ids [NexusAuthorizingRealm, LdapRealm, OtherRealm] with authentication
  // realms [NexusAuthorizingRealm, LdapRealm] give [NexusAuthenticatingRealm, LdapRealm]; the
  // filter runs before the rename, so it tests the original id.
  private List<String> getAllRealmIds() {
    return realmManager.getAvailableRealms(true).stream()
        .map(SecurityRealm::getId)
        .filter(authenticationRealms::contains)
        .map(r -> r.equals(NEXUS_AUTHORIZING_REALM) ? NEXUS_AUTHENTICATING_REALM : r).collect(Collectors.toList());
  }

  // Logs the cause at debug level only, then reports 404 to the caller with the user id in a JSON
  // string body.
  private void handleUserNotFound(final String userId, final UserNotFoundException unfe) {
    log.debug("Unable to locate userId: {}",
        userId,
        unfe);

    throw new WebApplicationMessageException(
        Response.Status.NOT_FOUND,
        "\"User '" + userId + "' not found.\"",
        "application/json");
  }
}
