package nxt.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nxt.DataException;

/**
 * Keeps the number of the next schema step in the version table. update is handed that number,
 * and each apply runs one step and records it, so a step runs once per database.
 */
public abstract class DbVersion {

  private BasicDb db;

  void init(BasicDb db) {
    this.db = db;
    int nextUpdate;
    try (Connection con = db.getConnection(); Statement stmt = con.createStatement()) {
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS version (next_update INT NOT NULL)");
      try (ResultSet rs = stmt.executeQuery("SELECT next_update FROM version")) {
        if (rs.next()) {
          nextUpdate = rs.getInt(1);
        } else {
          stmt.executeUpdate("INSERT INTO version VALUES (1)");
          nextUpdate = 1;
        }
      }
    } catch (SQLException e) {
      throw new DataException(e);
    }
    update(nextUpdate);
  }

  protected void apply(String sql) {
    try (Connection con = db.getConnection(); Statement stmt = con.createStatement()) {
      con.setAutoCommit(false);
      if (sql != null) {
        stmt.executeUpdate(sql);
      }
      stmt.executeUpdate("UPDATE version SET next_update = next_update + 1");
      con.commit();
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  protected abstract void update(int nextUpdate);

}
