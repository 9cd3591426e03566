/*
 * Single callback that reads rows from a query result.
 */
package nxt.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RsTemplate {
  public void operate(ResultSet rs) throws SQLException;
}
