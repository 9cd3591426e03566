/*
 * Collects the pool settings through chained setters. init builds the H2 URL from them, opens a
 * connection pool, and hands itself to a DbVersion, which brings the schema up to date through
 * this pool's connections. getConnection works only between init and shutdown, because cp is null
 * before init and after shutdown.
 */
package nxt.db;

import java.sql.Connection;
import java.sql.SQLException;

import nxt.DataException;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * A pooled connection source over one embedded H2 database. The settings are collected by
 * DbProperties and used when init opens the pool.
 */
public class BasicDb {

  public static final class DbProperties {

    private long maxCacheSize;
    private String dbUrl;
    private int maxConnections;
    private int loginTimeout;
    private int defaultLockTimeout;

    public DbProperties maxCacheSize(int maxCacheSize) {
      this.maxCacheSize = maxCacheSize;
      return this;
    }

    public DbProperties dbUrl(String dbUrl) {
      this.dbUrl = dbUrl;
      return this;
    }

    public DbProperties maxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    public DbProperties loginTimeout(int loginTimeout) {
      this.loginTimeout = loginTimeout;
      return this;
    }

    public DbProperties defaultLockTimeout(int defaultLockTimeout) {
      this.defaultLockTimeout = defaultLockTimeout;
      return this;
    }
  }

  private final DbProperties properties;
  private JdbcConnectionPool cp;

  public BasicDb(DbProperties properties) {
    this.properties = properties;
  }

  /**
   * Opens the pool, then brings the schema up to date through dbVersion.
   */
  public void init(String user, String password, DbVersion dbVersion) {
    String url = properties.dbUrl;
    // Zero or negative values leave H2's own defaults; e.g. jdbc:h2:mem:x with maxCacheSize 4096
    // and defaultLockTimeout 0 gives jdbc:h2:mem:x;CACHE_SIZE=4096.
    if (properties.maxCacheSize > 0) {
      url += ";CACHE_SIZE=" + properties.maxCacheSize;
    }
    if (properties.defaultLockTimeout > 0) {
      url += ";DEFAULT_LOCK_TIMEOUT=" + properties.defaultLockTimeout;
    }
    cp = JdbcConnectionPool.create(url, user, password);
    cp.setMaxConnections(properties.maxConnections);
    cp.setLoginTimeout(properties.loginTimeout);
    // The pool must exist before this call, since DbVersion.init takes its connections through
    // getConnection.
    dbVersion.init(this);
  }

  public void shutdown() {
    // Calling shutdown before init, or a second time, does nothing.
    if (cp == null) {
      return;
    }
    try (Connection con = cp.getConnection()) {
      con.createStatement().execute("SHUTDOWN");
    } catch (SQLException e) {
      throw new DataException(e);
    } finally {
      // The pool is disposed and cleared even when SHUTDOWN fails, so the DataException leaves no
      // pool behind.
      cp.dispose();
      cp = null;
    }
  }

  public Connection getConnection() throws SQLException {
    return cp.getConnection();
  }

}
