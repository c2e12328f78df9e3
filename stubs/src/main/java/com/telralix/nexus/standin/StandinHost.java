/*
 * Stand-in host: loads the plug-in the way the repository manager would. It creates the plug-in's
 * classes through one Guice injector, opens the database and runs its migrations, boots security
 * and the capability registry, registers the event subscribers and serves the plug-in over HTTP.
 */
package com.telralix.nexus.standin;

import java.util.ArrayList;
import java.util.List;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import ch.qos.logback.classic.Level;
import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenDatabaseMigrationStep;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenLdapSamlDualRealmUserTokensMigrationStep;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenToApiKeyMigrationStep;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenUpgrade_1_6;
import com.telralix.nexus.usertoken.plugin.internal.DocumentationBundleImpl;
import com.telralix.nexus.usertoken.plugin.internal.LogConfigurationCustomizerImpl;
import com.telralix.nexus.usertoken.plugin.internal.NexusDocumentationBundleImpl;
import com.telralix.nexus.usertoken.plugin.internal.StaticSecurityResourceImpl;
import com.telralix.nexus.usertoken.plugin.internal.TimeTypeConverter;
import com.telralix.nexus.usertoken.plugin.internal.UiContributorImpl;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilitiesBooter;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenDocumentationResourceBundle;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenEventInspector;
import com.telralix.nexus.usertoken.plugin.internal.ui.UserTokenComponent;
import com.telralix.nexus.usertoken.plugin.legacy.store.internal.UserTokenRecordDAO;
import com.telralix.nexus.usertoken.plugin.rest.AuthenticateResource;
import com.telralix.nexus.usertoken.plugin.ui.UserTokenUiContributor;
import com.telralix.nexus.usertoken.plugin.rest.CompatResource;
import com.telralix.nexus.usertoken.plugin.rest.CurrentResource;
import com.telralix.nexus.usertoken.plugin.rest.SettingsResource;
import com.telralix.nexus.usertoken.plugin.rest.StatusResource;
import com.telralix.nexus.usertoken.plugin.rest.UserResource;
import com.telralix.nexus.usertoken.plugin.rest.UserTokenRecordResource;
import com.telralix.nexus.usertoken.plugin.rest.UsersResource;
import com.telralix.nexus.usertoken.plugin.rest.internal.ResetUserTokenApiResourceV1;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenModel;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenUpgrade_1_1;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenUpgrade_1_2;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenUpgrade_1_3;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenUpgrade_1_4;
import com.telralix.nexus.usertoken.plugin.upgrade.UserTokenUpgrade_1_5;
import org.apache.shiro.SecurityUtils;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.sonatype.nexus.log.LoggerLevel;
import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;
import org.sonatype.nexus.wonderland.AuthTicketService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandinHost
{
  private static final Logger log = LoggerFactory.getLogger(StandinHost.class);

  private final StandinDataStore dataStore = new StandinDataStore();

  private final StandinOrientDatabase security = new StandinOrientDatabase("security", Settings.dataDir());

  private Injector injector;

  private RestServer server;

  private List<String> migrated = List.of();

  private final List<String> registrations = new ArrayList<>();

  public Injector injector() {
    return injector;
  }

  public StandinCapabilityRegistry capabilities() {
    return injector.getInstance(StandinCapabilityRegistry.class);
  }

  /**
   * The datastore migration steps that ran at boot, or the orient model versions reached.
   */
  public List<String> migrated() {
    return migrated;
  }

  public String url() {
    return "http://127.0.0.1:" + server.getPort();
  }

  public StandinHost boot() throws Exception {
    if (Settings.isOrient()) {
      OrientApiKeyService apiKeys = new OrientApiKeyService(security);
      injector = Guice.createInjector(new HostModule(dataStore, security, apiKeys), new TimeTypeConverter());
      security.start();
      apiKeys.start();
      migrated = new OrientUpgrades(security).upgrade(UserTokenModel.NAME, List.of(
          injector.getInstance(UserTokenUpgrade_1_1.class),
          injector.getInstance(UserTokenUpgrade_1_2.class),
          injector.getInstance(UserTokenUpgrade_1_3.class),
          injector.getInstance(UserTokenUpgrade_1_4.class),
          injector.getInstance(UserTokenUpgrade_1_5.class)));
    }
    else {
      JdbcApiKeyService apiKeys = new JdbcApiKeyService(dataStore);
      injector = Guice.createInjector(new HostModule(dataStore, security, apiKeys), new TimeTypeConverter());
      dataStore.start(UserTokenRecordDAO.class);
      apiKeys.start();
      migrated = new DatastoreMigrations(dataStore.getDataSource()).migrate(List.of(
          injector.getInstance(UserTokenUpgrade_1_6.class),
          injector.getInstance(UserTokenDatabaseMigrationStep.class),
          injector.getInstance(UserTokenToApiKeyMigrationStep.class),
          injector.getInstance(UserTokenLdapSamlDualRealmUserTokensMigrationStep.class)));
      dataStore.createSchemas(UserTokenRecordDAO.class);
    }
    log.info("Migration steps run: {}", migrated);

    StandinSecurity realms = injector.getInstance(StandinSecurity.class);
    realms.start();

    injector.getInstance(EventBus.class).register(injector.getInstance(UserTokenEventInspector.class));

    injector.getInstance(UserTokenCapabilitiesBooter.class).handle(capabilities());
    register();

    server = new RestServer(Settings.getInt(Settings.PORT, 8081), realms.getSecurityManager(),
        List.of(
            injector.getInstance(SettingsResource.class),
            injector.getInstance(StatusResource.class),
            injector.getInstance(AuthenticateResource.class),
            injector.getInstance(CompatResource.class),
            injector.getInstance(CurrentResource.class),
            injector.getInstance(UserResource.class),
            injector.getInstance(UsersResource.class),
            injector.getInstance(UserTokenRecordResource.class),
            injector.getInstance(ResetUserTokenApiResourceV1.class)),
        new AbstractBinder()
        {
          @Override
          protected void configure() {
            bind(injector.getInstance(UserTokenService.class)).to(UserTokenService.class);
            bind(injector.getInstance(AuthTicketService.class)).to(AuthTicketService.class);
          }
        },
        new ExtDirectServlet(List.of(injector.getInstance(UserTokenComponent.class))));
    server.start();
    // Tasks scheduled while booting run here, one after another in this thread, before boot
    // returns; later ones run inside schedule itself. The repository manager's scheduler runs
    // tasks on its own threads instead.
    injector.getInstance(StandinScheduler.class).booted();
    return this;
  }

  /**
   * Takes the plug-in's contributions: its identity, logger levels, UI scripts, documentation,
   * security resource and type converter.
   */
  private void register() throws Exception {
    registrations.add("plugin " + injector.getInstance(UserTokenPlugin.class).getCoordinates());
    injector.getInstance(LogConfigurationCustomizerImpl.class).customize((name, level) -> {
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name))
          .setLevel(level == LoggerLevel.DEFAULT ? null : Level.toLevel(level.name()));
      registrations.add("logger " + name + "=" + level);
    });
    for (UiContributor contributor : List.of(injector.getInstance(UserTokenUiContributor.class),
        injector.getInstance(UiContributorImpl.class))) {
      registrations.add("ui " + contributor.contribute(false));
    }
    for (DocumentationBundleSupport bundle : List.of(injector.getInstance(DocumentationBundleImpl.class),
        injector.getInstance(NexusDocumentationBundleImpl.class),
        injector.getInstance(UserTokenDocumentationResourceBundle.class))) {
      registrations.add("documentation " + bundle.getPluginId() + ": " + bundle.getDescription());
    }
    String path = injector.getInstance(StaticSecurityResourceImpl.class).getResourcePath();
    registrations.add("security resource " + path + ": "
        + injector.getInstance(StandinSecurity.class).getRoles().load(StaticSecurityResourceImpl.class.getResource(path)));
    registrations.add("type converter " + TimeTypeConverter.class.getName());
  }

  /**
   * What the host took from the plug-in at boot.
   */
  public List<String> registrations() {
    return List.copyOf(registrations);
  }

  public void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
    if (injector != null) {
      capabilities().stop();
    }
    dataStore.stop();
    security.stop();
    SecurityUtils.setSecurityManager(null);
  }

  public static void main(final String[] args) throws Exception {
    StandinHost host = new StandinHost().boot();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        host.stop();
      }
      catch (Exception e) {
        log.warn("Failed to stop", e);
      }
    }));
    System.out.println("Stand-in host started");
    System.out.println("  database:     " + (Settings.isOrient() ? "orient" : "datastore") + " in " + Settings.dataDir());
    System.out.println("  REST:         " + host.url() + "/service/rest");
    System.out.println("  ExtDirect:    " + host.url() + "/service/extdirect");
    host.registrations().forEach(registration -> System.out.println("  registered:   " + registration));
    host.capabilities().entries().forEach(entry -> System.out.println("  capability:   " + entry));
    Thread.currentThread().join();
  }
}
