/*
 * Single callback that binds parameters on a prepared statement.
 */
package nxt.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PsTemplate {
  public void operate(PreparedStatement ps) throws SQLException;
}
