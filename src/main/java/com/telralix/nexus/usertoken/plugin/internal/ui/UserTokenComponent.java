/*
 * Exposes user token administration to the ExtDirect UI: reading and changing the global enabled
 * and protect-content settings, checking one user's token status, and deleting one user's token or
 * all tokens. Every call that takes an authToken redeems it as an authentication ticket before
 * touching token data. For per-user calls, the source argument picks an authorization manager, and
 * that manager's realm name, together with the user name, keys the token record in the token
 * service.
 */
package com.telralix.nexus.usertoken.plugin.internal.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenSecurityRealmManager;
import com.telralix.nexus.usertoken.plugin.rest.model.SettingsXO;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenStatusXO;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * ExtDirect component for user token administration.
 */
@Named
@Singleton
@DirectAction(action = "usertoken_UserToken")
public class UserTokenComponent extends DirectComponentSupport
{
  /**
   * Keyed by source name; only each manager's realm name is used, to scope token lookups and
   * removals.
   */
  private final Map<String, AuthorizationManager> availableAuthorizationManagers;

  private final UserTokenService userTokens;

  private final AuthTicketService authTickets;

  private final UserTokenSecurityRealmManager userTokenSecurityRealmManager;

  @Inject
  public UserTokenComponent(
      final Map<String, AuthorizationManager> availableAuthorizationManagers,
      final UserTokenService userTokens,
      final AuthTicketService authTickets, UserTokenSecurityRealmManager userTokenSecurityRealmManager)
  {
    this.availableAuthorizationManagers = checkNotNull(availableAuthorizationManagers);
    this.userTokens = checkNotNull(userTokens);
    this.authTickets = checkNotNull(authTickets);
    this.userTokenSecurityRealmManager = checkNotNull(userTokenSecurityRealmManager);
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:usertoken-settings:read")
  public SettingsXO read() {
    // Built fresh on each call, so realmConfigured shows whether the user token realm is active
    // now rather than a stored setting.
    return new SettingsXO().withEnabled(userTokens.isEnabled()).withProtectContent(userTokens.isProtectContent())
        .withRealmConfigured(userTokenSecurityRealmManager.isSecurityRealmActive());
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @Validate
  @RequiresPermissions("nexus:usertoken-settings:update")
  public SettingsXO update(final @NotNull SettingsXO settingsXO) {
    userTokens.setEnabled(settingsXO.isEnabled());
    userTokens.setProtectContent(settingsXO.isProtectContent());
    // Returns through read() so the client receives the values as the service reports them after
    // both setters ran, not just an echo of its input.
    return read();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-users:delete")
  @Validate
  public void resetAll(final @NotEmpty String authToken) throws IllegalAccessException {
    // The ticket is redeemed before removeAll; if redemption fails, IllegalAccessException ends
    // the call and no tokens are removed.
    validateAuthToken(authToken);
    userTokens.removeAll();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:usertoken-user:read")
  @Validate
  public UserTokenStatusXO status(final @NotEmpty String authToken, final @NotEmpty String userName,
                                  final @NotEmpty String source) throws IllegalAccessException {
    validateAuthToken(authToken);

    // The same user name under two sources with different realm names resolves to two separate
    // records.
    UserTokenRecord userTokenRecord =
        userTokens.get(userName, availableAuthorizationManagers.get(source).getRealmName());
    UserTokenStatusXO status = new UserTokenStatusXO();
    // Provisioned is true only when a record exists; otherwise created is left unset.
    status.setProvisioned(userTokenRecord != null);
    if (userTokenRecord != null) {
      status.setCreated(userTokenRecord.getCreated());
    }
    return status;
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:delete")
  @Validate
  public void reset(final @NotEmpty String authToken, final @NotEmpty String userName,
                    final @NotEmpty String source) throws IllegalAccessException {
    validateAuthToken(authToken);
    // Keyed by the same user name and realm name pair as status, so a status check with identical
    // arguments finds the record this call removes.
    userTokens.remove(userName, availableAuthorizationManagers.get(source).getRealmName());
  }

  private void validateAuthToken(final String authToken) throws IllegalAccessException {
    checkNotNull(authToken);
    log.debug("Validating authentication ticket");
    // A ticket that redeemTicket rejects makes every calling method abort before reaching the
    // token service.
    if (!authTickets.redeemTicket(authToken)) {
      throw new IllegalAccessException("Invalid authentication ticket");
    }
  }
}
