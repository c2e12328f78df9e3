/*
 * Stand-in host: its security: user sources, realms in their configured order, the Shiro security
 * manager that follows them, and the lookups the plug-in asks for.
 */
package com.telralix.nexus.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.google.common.eventbus.EventBus;
import com.telralix.nexus.usertoken.plugin.realm.UserTokenRealm;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.realm.RealmConfiguration;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.realm.SecurityRealm;
import org.sonatype.nexus.security.user.NoSuchUserManagerException;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;
import org.sonatype.security.events.UserPrincipalsExpired;

@Singleton
public class StandinSecurity
    extends ComponentSupport
    implements RealmManager, SecuritySystem, UserPrincipalsHelper
{
  public static final String LOCAL_REALM = "NexusAuthenticatingRealm";

  public static final String LDAP_REALM = "LdapRealm";

  public static final String SAML_REALM = "SamlRealm";

  private final Map<String, StandinUserManager> userManagers = new LinkedHashMap<>();

  private final Provider<UserTokenRealm> userTokenRealm;

  private final EventBus eventBus;

  private final DefaultSecurityManager securityManager = new DefaultSecurityManager();

  private final StandinRoles roles = new StandinRoles(Settings.getList(Settings.ROLES, "admin=admin"));

  private List<String> realmNames = Settings.getList(Settings.REALMS, LOCAL_REALM);

  @Inject
  public StandinSecurity(final Provider<UserTokenRealm> userTokenRealm, final EventBus eventBus) {
    this.userTokenRealm = userTokenRealm;
    this.eventBus = eventBus;
    add(new StandinUserManager("default", "NexusAuthorizingRealm", LOCAL_REALM, true)
        .withUsers(Settings.getList(Settings.USERS, "admin:admin123")));
    add(new StandinUserManager("LDAP", LDAP_REALM, LDAP_REALM, true)
        .withUsers(Settings.getList(Settings.LDAP_USERS, "")));
    add(new StandinUserManager("SAML", SAML_REALM, SAML_REALM, true)
        .withUsers(Settings.getList(Settings.SAML_USERS, "")));
    // every request logs in anew: no sessions
    ((DefaultSessionStorageEvaluator) ((DefaultSubjectDAO) securityManager.getSubjectDAO())
        .getSessionStorageEvaluator()).setSessionStorageEnabled(false);
    securityManager.setAuthorizer(roles);
  }

  private void add(final StandinUserManager userManager) {
    userManagers.put(userManager.getSource(), userManager);
  }

  public void start() {
    applyRealms();
    SecurityUtils.setSecurityManager(securityManager);
  }

  public DefaultSecurityManager getSecurityManager() {
    return securityManager;
  }

  public StandinRoles getRoles() {
    return roles;
  }

  public List<UserManager> getUserManagers() {
    return new ArrayList<>(userManagers.values());
  }

  /**
   * The realm that logs in with a password, or the user-token realm, for a configured name.
   */
  private Realm realm(final String name) {
    if (UserTokenRealm.ID.equals(name)) {
      UserTokenRealm realm = userTokenRealm.get();
      realm.setName(UserTokenRealm.ID);
      return realm;
    }
    if (LOCAL_REALM.equals(name)) {
      return new PasswordRealm(userManagers.get("default"));
    }
    if (LDAP_REALM.equals(name)) {
      return new PasswordRealm(userManagers.get("LDAP"));
    }
    // The SAML realm and any unknown realm name give null here, so applyRealms drops them. A SAML
    // user can therefore not log in, even though getAvailableRealms lists the SAML realm and the
    // configuration may name it.
    return null;
  }

  private synchronized void applyRealms() {
    List<Realm> realms = realmNames.stream().map(this::realm).filter(Objects::nonNull).collect(Collectors.toList());
    securityManager.setRealms(realms);
    log.info("Realms: {}", realmNames);
  }

  // RealmManager

  @Override
  public List<SecurityRealm> getAvailableRealms(final boolean includeHidden) {
    // The includeHidden argument is ignored, and all four realms come back every time. The
    // repository manager leaves hidden realms out unless they are asked for.
    return List.of(
        new SecurityRealm("NexusAuthorizingRealm", "Local Authorizing Realm"),
        new SecurityRealm(UserTokenRealm.ID, "User Token Realm"),
        new SecurityRealm(LDAP_REALM, "LDAP Realm"),
        new SecurityRealm(SAML_REALM, "SAML Realm"));
  }

  @Override
  public synchronized RealmConfiguration getConfiguration() {
    RealmConfiguration configuration = new RealmConfiguration();
    configuration.setRealmNames(realmNames);
    return configuration;
  }

  @Override
  public synchronized void setConfiguration(final RealmConfiguration configuration) {
    realmNames = List.copyOf(configuration.getRealmNames());
    applyRealms();
  }

  @Override
  public synchronized boolean isRealmEnabled(final String realmName) {
    return realmNames.contains(realmName);
  }

  // SecuritySystem

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    for (StandinUserManager userManager : userManagers.values()) {
      try {
        return userManager.getUser(userId);
      }
      catch (UserNotFoundException e) {
        // try the next source
      }
    }
    throw new UserNotFoundException(userId);
  }

  @Override
  public StandinUserManager getUserManager(final String source) throws NoSuchUserManagerException {
    StandinUserManager userManager = userManagers.get(source);
    if (userManager == null) {
      throw new NoSuchUserManagerException(source);
    }
    return userManager;
  }

  /**
   * Removes a user and tells the event bus that its principals expired.
   */
  public void removeUser(final String source, final String userId) throws NoSuchUserManagerException {
    if (getUserManager(source).removeUser(userId)) {
      eventBus.post(new UserPrincipalsExpired(userId, source));
    }
  }

  /**
   * Changes whether a user source is configured, and tells the event bus that the principals of
   * its users expired.
   */
  public void configure(final String source, final boolean configured) throws NoSuchUserManagerException {
    getUserManager(source).setConfigured(configured);
    eventBus.post(new UserPrincipalsExpired(null, source));
  }

  // UserPrincipalsHelper

  @Override
  public UserStatus getUserStatus(final PrincipalCollection principals) throws UserNotFoundException {
    for (StandinUserManager userManager : userManagers.values()) {
      if (principals.getRealmNames().contains(userManager.getPrincipalRealmName())) {
        Object userId = principals.fromRealm(userManager.getPrincipalRealmName()).iterator().next();
        try {
          // The status comes from this stub's in-memory user record. It ignores whether the source
          // is still configured, so a source switched off through configure still answers for its
          // users.
          return userManager.getUser(userId.toString()).getStatus();
        }
        catch (UserNotFoundException e) {
          // the user may be held by another of its realms
        }
      }
    }
    throw new UserNotFoundException(String.valueOf(principals.getPrimaryPrincipal()));
  }
}
