/*
 * Shiro authenticating realm that accepts user-token and username-password logins when the
 * user-token feature is enabled. A login is turned into a UserToken, the stored record is found
 * through UserTokenService, and the login is refused if the record is missing or expired or its
 * user is inactive. If the user can no longer be found, the record is removed. For a record that
 * passes, the realm returns the record's principals with its pass code, and the matcher set in the
 * constructor compares that pass code with the submitted secret. When the name codes match it also
 * flags the current HTTP request so later code can tell the login came from a token.
 */
package com.telralix.nexus.usertoken.plugin.realm;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import jakarta.inject.Provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.Description;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * User-token realm.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Qualifier(UserTokenRealm.ID)
@Description("User Token Realm")
public class UserTokenRealm
  extends AuthenticatingRealm
{
  private static final Logger log = LoggerFactory.getLogger(UserTokenRealm.class);

  public static final String ID = "User-Token-Realm";

  /**
   * Request attribute name, built from the class name, that is set to TRUE on the current request
   * when authentication goes through a user token.
   */
  public static final String IS_TOKEN_AUTH_KEY = UserTokenRealm.class.getName() + ".IS_TOKEN";

  private final UserTokenService userTokens;

  private final UserPrincipalsHelper principalsHelper;

  private final Provider<HttpServletRequest> requestProvider;

  @Autowired
  public UserTokenRealm(final UserTokenService userTokens,
                        final UserPrincipalsHelper principalsHelper,
                        final Provider<HttpServletRequest> requestProvider)
  {
    this.userTokens = Preconditions.checkNotNull(userTokens);
    this.principalsHelper = Preconditions.checkNotNull(principalsHelper);
    this.requestProvider = Preconditions.checkNotNull(requestProvider);

    // Constant-time comparison of the submitted secret with the stored one, so the time taken does
    // not tell how much of it matched. Both credentials must be char arrays, or the casts throw
    // ClassCastException.
    this.setCredentialsMatcher(new CredentialsMatcher()
    {
      @Override
      public boolean doCredentialsMatch(final AuthenticationToken token, final AuthenticationInfo info) {
        log.debug("Checking for match: token={}, info={}", token, info);
        char[] have = (char[]) token.getCredentials();
        char[] want = (char[]) info.getCredentials();
        // Both sides are turned into UTF-8 bytes so that MessageDigest.isEqual can compare them
        // without exiting at the first difference.
        boolean result = MessageDigest.isEqual(new String(have).getBytes(StandardCharsets.UTF_8),
            new String(want).getBytes(StandardCharsets.UTF_8));
        log.debug("Match: {}", result);
        return result;
      }
    });
  }

  @Override
  public boolean supports(final AuthenticationToken token) {
    // Only handle user-token or username-password tokens
    if (!(token instanceof UserToken || token instanceof UsernamePasswordToken)) {
      return false;
    }

    return true;
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    // Returning null tells Shiro this realm has no account for the token, so other realms can
    // still authenticate it.
    if (!userTokens.isEnabled()) {
      log.trace("Skipping; feature is not enabled");
      return null;
    }

    log.trace("Attempting user-token authentication w/token: {}", token);

    return handle(token);
  }

  private AuthenticationInfo handle(final AuthenticationToken request) {
    // Cannot throw here, because supports only lets the two token types that toUserToken handles
    // reach this point.
    UserToken userToken = toUserToken(request);

    log.debug("Looking up record for: {}", userToken.getNameCode());
    UserTokenRecord record = userTokens.getByUserToken(userToken);

    if (record != null) {
      // Expired records give no authentication info, and unlike stale records they are not removed
      // here.
      if (userTokens.isExpired(record)) {
        return null;
      }

      try {
        // Throws UserNotFoundException when the record's principals no longer resolve to a user;
        // the catch block below handles that case.
        boolean active = principalsHelper.getUserStatus(record.getPrincipals()).isActive();
        if (!active) {
          return null;
        }
        // mark the request so we can check later
        if (Objects.equals(userToken.getNameCode(), record.getNameCode())) {
          // The flag is set only when the submitted name code equals the record's own name code.
          requestProvider.get().setAttribute(IS_TOKEN_AUTH_KEY, Boolean.TRUE);
        }

        AuthenticationInfo authInfo = new SimpleAuthenticationInfo(record.getPrincipals(), record.getPassCode());
        log.debug("Auth-info: {}", authInfo);
        return authInfo;
      }
      catch (UserNotFoundException e) {
        // The record's user cannot be resolved any more, so the record is removed through its
        // principals and the login is refused.
        log.debug("Removing stale user-token, target principals are no longer valid");
        userTokens.remove(record.getPrincipals());
        return null;
      }
    }

    return null;
  }

  /**
   * Converts either accepted token type into a UserToken; a UsernamePasswordToken supplies its
   * user name and password to the new UserToken.
   */
  private static UserToken toUserToken(final AuthenticationToken token) {
    if (token instanceof UserToken) {
      return (UserToken)token;
    }
    else if (token instanceof UsernamePasswordToken) {
      UsernamePasswordToken uptoken = (UsernamePasswordToken)token;
      return new UserToken(uptoken.getUsername(), uptoken.getPassword());
    }
    else {
      // Any other token type is a programming error, since supports rejects it before
      // authentication.
      throw new Error();
    }
  }
}
