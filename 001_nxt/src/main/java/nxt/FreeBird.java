/*
 * Loads the defaults once, when the class is first used, and fails class loading if they cannot be
 * read. main then opens the database, registers a shutdown hook that closes it, and starts the web
 * server and then the peer side, in that order.
 */
package nxt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nxt.http.API;
import nxt.peer.Peer;
import nxt.util.Logger;

/**
 * The start class. Settings come from freebird.properties, each overridden by a Java system
 * property of the same name.
 */
public final class FreeBird {

  private static final Properties defaultProperties = new Properties();

  static {
    try (InputStream is = FreeBird.class.getResourceAsStream("/freebird.properties")) {
      defaultProperties.load(is);
    } catch (IOException e) {
      throw new RuntimeException("freebird.properties not loaded", e);
    }
  }

  public static String getStringProperty(String name) {
    String value = System.getProperty(name, defaultProperties.getProperty(name));
    return value == null ? null : value.trim();
  }

  public static int getIntProperty(String name) {
    String value = getStringProperty(name);
    // A missing or blank setting counts as 0; any other text that is not a whole number throws
    // NumberFormatException.
    return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
  }

  public static void main(String[] args) throws Exception {
    Db.init();
    Runtime.getRuntime().addShutdownHook(new Thread(Db::shutdown));
    API.init();
    Peer.init();
    Logger.logInfo("FreeBird started");
  }

  private FreeBird() {} // never

}
