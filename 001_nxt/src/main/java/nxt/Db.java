/*
 * Holds one shared BasicDb, configured from FreeBird properties when the class loads, using the
 * test database URL when Constants.ISTESTNET is true. init starts it with user sa and
 * TwitterDbVersion.
 */
package nxt;

import nxt.db.BasicDb;

public final class Db {

  public static final BasicDb db = new BasicDb(new BasicDb.DbProperties()
      .maxCacheSize(FreeBird.getIntProperty("fb.dbCacheKB"))
      .dbUrl(Constants.ISTESTNET ? FreeBird.getStringProperty("fb.testDbUrl") : FreeBird.getStringProperty("fb.dbUrl"))
      .maxConnections(FreeBird.getIntProperty("fb.maxDbConnections"))
      .loginTimeout(FreeBird.getIntProperty("fb.dbLoginTimeout"))
      .defaultLockTimeout(FreeBird.getIntProperty("fb.dbDefaultLockTimeout") * 1000));

  static void init() {
    db.init("sa","sa",new TwitterDbVersion());
  }
  static void shutdown() {
    db.shutdown();
  }

  private Db() {} // never

}
