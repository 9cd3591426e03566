/*
 * Each helper borrows a connection from Db.db, runs one statement, and closes the result,
 * statement and connection before returning. A template must therefore finish with the ResultSet
 * or PreparedStatement within its own call, and must not keep either for later.
 */
package nxt.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nxt.DataException;
import nxt.Db;

/**
 * Runs one statement on a connection of its own. An SQLException is thrown on as DataException.
 */
public class DbUtils {

  public static void doquery(String sql, RsTemplate template) {
    try (Connection con = Db.db.getConnection();
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      template.operate(rs);
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  public static void doquery(String sql, PsRsTemplate template) {
    try (Connection con = Db.db.getConnection();
        PreparedStatement ps = con.prepareStatement(sql)) {
      // The template binds the parameters first; operate2 then reads the rows, which are closed as
      // soon as it returns.
      template.operate(ps);
      try (ResultSet rs = ps.executeQuery()) {
        template.operate2(rs);
      }
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  public static void doupdate(String sql) {
    try (Connection con = Db.db.getConnection();
        Statement stmt = con.createStatement()) {
      stmt.executeUpdate(sql);
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  public static void doupdate(String sql, PsTemplate template) {
    try (Connection con = Db.db.getConnection();
        PreparedStatement ps = con.prepareStatement(sql)) {
      template.operate(ps);
      // The count of affected rows is dropped, so a caller cannot tell whether any row changed.
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

}
