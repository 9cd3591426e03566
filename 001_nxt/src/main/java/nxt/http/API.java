/*
 * Parses both host lists once, when the class loads. init then starts Jetty on the configured host
 * and port, with APIServlet as the only servlet. The lists are package-visible so that code in
 * nxt.http can read them.
 */
package nxt.http;

import java.util.HashSet;
import java.util.Set;

import nxt.FreeBird;
import nxt.util.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The web server: APIServlet at /do, with HTTP sessions.
 */
public final class API {

  /** Remote hosts that may GET pages; null lets every host in. */
  static final Set<String> allowedHosts = hosts("fb.allowedHosts");
  /** Remote hosts that may POST; null lets every host in. */
  static final Set<String> postAllowedHosts = hosts("fb.postAllowedHosts");

  private static Server server;

  private static Set<String> hosts(String property) {
    String value = FreeBird.getStringProperty(property);
    if (value == null || value.equals("*")) {
      return null;
    }
    Set<String> result = new HashSet<>();
    for (String host : value.split(";")) {
      if (!host.trim().isEmpty()) {
        result.add(host.trim());
      }
    }
    return result;
  }

  public static void init() throws Exception {
    String host = FreeBird.getStringProperty("fb.apiServerHost");
    // A missing port becomes 0, which makes Jetty bind a free port of its own choosing.
    int port = FreeBird.getIntProperty("fb.apiServerPort");
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(host);
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.addServlet(APIServlet.class, "/do");
    server.setHandler(context);
    // If the port cannot be bound, start throws, which stops FreeBird.main before Peer.init runs.
    server.start();
    Logger.logInfo("Web server started at http://" + host + ":" + port + "/do");
  }

  private API() {} // never

}
