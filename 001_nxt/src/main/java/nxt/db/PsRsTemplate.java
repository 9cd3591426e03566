/*
 * Callback pair for a statement that is first bound, in operate, and then read, in operate2.
 */
package nxt.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface PsRsTemplate {
  public void operate(PreparedStatement ps) throws SQLException;

  public void operate2(ResultSet rs) throws SQLException;
}
