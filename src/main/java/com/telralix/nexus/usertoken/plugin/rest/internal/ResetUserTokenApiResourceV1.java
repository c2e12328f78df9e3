/*
 * Spring singleton that mounts the reset endpoint under version 1 of the users path, enabled only
 * for the pro and cloud editions. All request handling and validation comes from
 * ResetUserTokenApiResource; this class only adds the base path and constructor injection.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import java.util.List;

import javax.ws.rs.Path;

import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.user.UserManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * User Token API resource v1
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Path(ResetUserTokenApiResourceV1.RESOURCE_URI)
public class ResetUserTokenApiResourceV1
    extends ResetUserTokenApiResource
{
  /**
   * Combined with the parent's method path, a reset is a DELETE to
   * /v1/security/users/{userId}/{realm}/user-token-reset.
   */
  public static final String RESOURCE_URI = "/v1/security/users";

  @Autowired
  public ResetUserTokenApiResourceV1(
      final UserTokenService userTokenService,
      final SecuritySystem securitySystem,
      final RealmManager realmManager,
      final List<UserManager> userManagers)
  {
    // The injected list of user managers is passed on unchanged, and the parent works out the
    // authentication realms from it once.
    super(userTokenService, securitySystem, realmManager, userManagers);
  }
}
