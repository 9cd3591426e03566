/*
 * Entry point plus three sample methods that show how DbUtils.doquery and DbUtils.doupdate take
 * the callback templates: a plain read, a bound update, and a bound query whose rows are read.
 */
package nxt.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Test {

  public static void main(String[] args) {
    // Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
    System.out.println("hashcode: " + args[0].hashCode());
  }
  
  void test3() throws SQLException
  {
    String sql = "select 1";
    DbUtils.doquery(sql, new RsTemplate() {
      
      @Override
      public void operate(ResultSet rs) throws SQLException {
      }
    });
  }
  
  void test4() throws SQLException
  {
    DbUtils.doupdate("insert into transactions values (?,?,?)", new PsTemplate(){

      @Override
      public void operate(PreparedStatement ps) throws SQLException {
        ps.setInt(1, 1);
        ps.setString(2, "abc");
        ps.setString(3, "bbc");
      }});
  }
  
  void test5() throws SQLException
  {
    String sql = "select col from table where col2=?";
    // Final so the anonymous PsRsTemplate below can capture it and add rows from operate2.
    final List result = new ArrayList();
    DbUtils.doquery(sql, new PsRsTemplate (){

      @Override
      public void operate(PreparedStatement ps) throws SQLException {
        // Index 1 fills the single ? placeholder in col2=?.
        ps.setString(1, "abc" );
      }

      @Override
      public void operate2(ResultSet rs) throws SQLException {
        while (rs.next())
          result.add(rs.getString(1));
      }
    });
  }
  
}
