/*
 * Stand-in host: Jetty and Jersey serving the plug-in's JAX-RS resources under /service/rest.
 */
package com.telralix.nexus.standin;

import java.util.List;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.web.jaxrs.ShiroFeature;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class RestServer
{
  /**
   * Jersey warns of each resource registered as an instance; the warning says nothing here.
   */
  private static final java.util.logging.Logger providers =
      java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

  static {
    providers.setLevel(java.util.logging.Level.SEVERE);
  }

  private final Server server;

  private final ServerConnector connector;

  public RestServer(final int port, final SecurityManager securityManager, final List<Object> resources,
                    final AbstractBinder services, final ExtDirectServlet extDirect)
  {
    server = new Server();
    connector = new ServerConnector(server);
    // Listens on the loopback address only, unlike the host, whose default binds every interface.
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ResourceConfig config = new ResourceConfig();
    resources.forEach(config::register);
    // Jersey injects the resources' @Inject members again; the binder hands it the host's services
    config.register(services);
    config.register(AuthorizationFeature.class);
    config.register(ShiroFeature.class);

    // No sessions here, so every request must carry its own Basic credentials; the host keeps a
    // login in a session.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/");
    context.addFilter(new FilterHolder(new SecurityFilter(securityManager)), "/*", null);
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/service/rest/*");
    context.addServlet(new ServletHolder(extDirect), "/service/extdirect");
    server.setHandler(context);
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  public int getPort() {
    return connector.getLocalPort();
  }
}
