/*
 * Against the program that Started starts once, checks three things. A request without req gets
 * the incorrect-request page or JSON error. nxt.db.Test.main prints its argument's hash code.
 * Opening the same database again runs no schema step a second time.
 */
package nxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import nxt.db.BasicDb;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Started.start();
  }

  @Test
  public void startedProgramAnswersRequestsWithoutReq() throws Exception {
    Started.Answer page = Started.get("", null);
    assertEquals(200, page.status);
    assertTrue(page.body, page.body.contains("Incorrect request!"));

    JSONObject json = new JSONObject(Started.post(null).body);
    assertEquals("Incorrect request", json.getString("errorDescription"));
  }

  @Test
  public void dbTestDemoPrintsTheHashcodeOfItsArgument() {
    PrintStream out = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failing call cannot leave
    // later tests printing into the buffer.
    System.setOut(new PrintStream(bos));
    try {
      nxt.db.Test.main(new String[] {"abc"});
    } finally {
      System.setOut(out);
    }
    assertEquals("hashcode: " + "abc".hashCode(), bos.toString().trim());
  }

  @Test
  public void schemaOpensAgainWithoutRunningAStepTwice() {
    final int[] applied = new int[1];
    BasicDb again = new BasicDb(new BasicDb.DbProperties()
        .dbUrl(FreeBird.getStringProperty("fb.dbUrl")).maxConnections(2));
    // DbVersion.init reads next_update from the version table that the started program already
    // advanced, so the counter catches any step TwitterDbVersion would apply again.
    again.init("sa", "sa", new TwitterDbVersion() {
      @Override
      protected void apply(String sql) {
        applied[0]++;
        super.apply(sql);
      }
    });
    assertEquals(0, applied[0]);
  }

}
