/*
 * Stand-in host: the Guice module that binds the host's stand-in services, the settings behind the
 * plug-in's placeholders, and the plug-in's classes that are built by Spring constructors.
 */
package com.telralix.nexus.standin;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;
import com.telralix.nexus.rest.templates.settings.api.TemplateInterpolatorCustomizer;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenDatabaseMigrationStep;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenLdapSamlDualRealmUserTokensMigrationStep;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenToApiKeyMigrationStep;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGeneratorImpl;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGeneratorImpl;
import com.telralix.nexus.usertoken.plugin.encoding._6_33_Base64EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding._9_30_Base64EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapability;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityDescriptor;
import com.telralix.nexus.usertoken.plugin.internal.TemplateInterpolatorCustomizerImpl;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenModule;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient.OrientUserTokenStore;
import com.telralix.nexus.usertoken.plugin.realm.UserTokenRealm;
import com.telralix.nexus.usertoken.plugin.rest.internal.ResetUserTokenApiResourceV1;
import com.telralix.nexus.usertoken.plugin.task.LdapSamlDualRealmUserTokensTaskDescriptor;
import com.telralix.nexus.usertoken.plugin.task.LdapToSamlRealmUserTokensMigrationTaskDescriptor;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.wonderland.AuthTicketService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;

public class HostModule
    extends AbstractModule
{
  private final StandinDataStore dataStore;

  private final StandinOrientDatabase security;

  private final ApiKeyLowLevelService apiKeys;

  public HostModule(final StandinDataStore dataStore, final StandinOrientDatabase security,
                    final ApiKeyLowLevelService apiKeys)
  {
    this.dataStore = dataStore;
    this.security = security;
    this.apiKeys = apiKeys;
  }

  @Override
  protected void configure() {
    install(new UserTokenModule());

    // the plug-in's placeholders
    placeholder("${usertoken.userTokenServiceImpl.maximumUniqueNameCodeAttempts:-10}");
    placeholder("${nexus.usertoken.restapi.enabled:-false}");
    bind(String.class).annotatedWith(Names.named("${usertoken.encodingStrategyProvider.strategy}"))
        .toProvider(Providers.of(Settings.resolve("${usertoken.encodingStrategyProvider.strategy}")));

    MapBinder<String, EncodingStrategy> strategies = MapBinder.newMapBinder(binder(), String.class, EncodingStrategy.class);
    strategies.addBinding(_6_33_Base64EncodingStrategy.ID).to(_6_33_Base64EncodingStrategy.class);
    strategies.addBinding(_9_30_Base64EncodingStrategy.ID).to(_9_30_Base64EncodingStrategy.class);

    // host services
    bind(EventBus.class).toInstance(new EventBus("standin"));
    bind(StandinDataStore.class).toInstance(dataStore);
    bind(DataSessionSupplier.class).toInstance(dataStore);
    bind(StandinOrientDatabase.class).toInstance(security);
    bind(DatabaseInstance.class).annotatedWith(Names.named("security")).toInstance(security);
    bind(ApiKeyLowLevelService.class).toInstance(apiKeys);
    bind(TaskScheduler.class).to(StandinScheduler.class);
    bind(UpgradeTaskScheduler.class).to(StandinScheduler.class);
    bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class), dataStore);
    bind(CapabilityRegistry.class).to(StandinCapabilityRegistry.class);
    bind(org.sonatype.nexus.plugins.capabilities.CapabilityRegistry.class).to(StandinCapabilityRegistry.class);
    bind(RealmManager.class).to(StandinSecurity.class);
    bind(SecuritySystem.class).to(StandinSecurity.class);
    bind(UserPrincipalsHelper.class).to(StandinSecurity.class);
    bind(AuthTicketService.class).to(StandinAuthTickets.class);
    bind(org.sonatype.nexus.common.wonderland.AuthTicketService.class).to(StandinAuthTickets.class);
    bind(HttpServletRequest.class).toProvider((com.google.inject.Provider<HttpServletRequest>) SecurityFilter::currentRequest);

    MapBinder<String, CapabilityDescriptor> descriptors =
        MapBinder.newMapBinder(binder(), String.class, CapabilityDescriptor.class);
    descriptors.addBinding(UserTokenCapabilityDescriptor.TYPE_ID).to(UserTokenCapabilityDescriptor.class);
    MapBinder<String, CapabilitySupport<?>> capabilities =
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() { }, new TypeLiteral<CapabilitySupport<?>>() { });
    capabilities.addBinding(UserTokenCapabilityDescriptor.TYPE_ID).to(UserTokenCapability.class);

    Multibinder.newSetBinder(binder(), TemplateInterpolatorCustomizer.class)
        .addBinding().to(TemplateInterpolatorCustomizerImpl.class);

    MapBinder<String, AuthorizationManager> authorizationManagers =
        MapBinder.newMapBinder(binder(), String.class, AuthorizationManager.class);
    authorizationManagers.addBinding("default").toInstance(authorizationManager("default", StandinSecurity.LOCAL_REALM));
    authorizationManagers.addBinding("LDAP").toInstance(authorizationManager("LDAP", StandinSecurity.LDAP_REALM));
    authorizationManagers.addBinding("SAML").toInstance(authorizationManager("SAML", StandinSecurity.SAML_REALM));

    // the plug-in's components, bound to the interfaces they implement
    bind(NameCodeGenerator.class).to(NameCodeGeneratorImpl.class);
    bind(PassCodeGenerator.class).to(PassCodeGeneratorImpl.class);
    bind(UserTokenService.class).to(UserTokenServiceImpl.class);
    if (Settings.isOrient()) {
      bind(UserTokenStore.class).to(OrientUserTokenStore.class);
    }
    else {
      bind(UserTokenStore.class)
          .to(com.telralix.nexus.usertoken.plugin.legacy.store.internal.UserTokenStoreImpl.class);
      spring(com.telralix.nexus.usertoken.plugin.legacy.store.internal.UserTokenStoreImpl.class);
    }
    bind(com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore.class)
        .to(com.telralix.nexus.usertoken.plugin.apikey.store.internal.UserTokenStoreImpl.class);
    spring(com.telralix.nexus.usertoken.plugin.apikey.store.internal.UserTokenStoreImpl.class);
    spring(UserTokenRealm.class);
    spring(ResetUserTokenApiResourceV1.class);
    spring(UserTokenDatabaseMigrationStep.class);
    spring(UserTokenToApiKeyMigrationStep.class);
    spring(UserTokenLdapSamlDualRealmUserTokensMigrationStep.class);

    // tasks, by the type ids of their descriptors
    MapBinder<String, TaskDescriptor> tasks = MapBinder.newMapBinder(binder(), String.class, TaskDescriptor.class);
    for (TaskDescriptor descriptor : List.of(
        new LdapSamlDualRealmUserTokensTaskDescriptor(
            Boolean.parseBoolean(Settings.resolve(LdapSamlDualRealmUserTokensTaskDescriptor.EXPOSED_FLAG_VALUE))),
        new LdapToSamlRealmUserTokensMigrationTaskDescriptor(
            Boolean.parseBoolean(Settings.resolve(LdapToSamlRealmUserTokensMigrationTaskDescriptor.EXPOSED_FLAG_VALUE))))) {
      tasks.addBinding(descriptor.getId()).toInstance(descriptor);
      spring(descriptor.getType());
    }
  }

  /**
   * Binds a placeholder key to its setting; Guice converts the text to the type injected.
   */
  private void placeholder(final String placeholder) {
    bindConstant().annotatedWith(Names.named(placeholder)).to(Settings.resolve(placeholder));
  }

  @Provides
  List<UserManager> userManagers(final StandinSecurity security) {
    return security.getUserManagers();
  }

  private static AuthorizationManager authorizationManager(final String source, final String realmName) {
    return new AuthorizationManager()
    {
      @Override
      public String getSource() {
        return source;
      }

      @Override
      public String getRealmName() {
        return realmName;
      }
    };
  }

  /**
   * Binds a class built by its @Autowired (or only) constructor, in the scope it names.
   */
  @SuppressWarnings("unchecked")
  private <T> void spring(final Class<T> type) {
    // Only public constructors are considered here, and a class with several constructors and none
    // marked @Autowired is refused. Spring, by contrast, also uses a lone non-public constructor,
    // and among several unmarked constructors it falls back to the one without arguments.
    Constructor<T> constructor = (Constructor<T>) Arrays.stream(type.getConstructors())
        .filter(c -> c.isAnnotationPresent(Autowired.class) || type.getConstructors().length == 1)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No constructor to build " + type));
    ScopedBindingBuilder binding = bind(type).toConstructor(constructor);
    Scope scope = type.getAnnotation(Scope.class);
    // Any scope other than prototype, such as Spring's request or session scope, is bound here as
    // a singleton, unlike Spring, which keeps those scopes.
    if (scope == null || !"prototype".equals(scope.value())) {
      binding.in(Singleton.class);
    }
  }
}
