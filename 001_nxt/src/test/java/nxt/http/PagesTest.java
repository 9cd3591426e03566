/*
 * Puts the test content in place once: V's name and message pg1, U's comment pg2 and forward pg3,
 * a link message with a comment on it, U following V, and a private message from V to U. Each test
 * then requests pages and checks for status 200, no "File check" and the expected texts. The tests
 * cover the logged-in pages, where the follow and cancel forms appear, the publish page's
 * balances, and how guests are redirected or refused.
 */
package nxt.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import nxt.Account;
import nxt.Follow;
import nxt.Message;
import nxt.PriMsg;
import nxt.Started;
import nxt.util.HashId;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every registered page, through the started program, with content put in place by the model
 * classes the block sync uses.
 */
public class PagesTest {

  static final String U = "PAGE-UUUU-UUUU-UUUUU";
  static final String V = "PAGE-VVVV-VVVV-VVVVV";
  static final String LINK = "http://example.com/page";

  static Message message(String id, String sender, String body) {
    Message m = new Message();
    m.setId(id);
    m.setSender(sender);
    m.setBody(body);
    // Timestamps are in seconds and set to now, which is why the index page is expected to show
    // "Today".
    m.setTimestamp(System.currentTimeMillis() / 1000);
    return m;
  }

  @BeforeClass
  public static void content() throws Exception {
    Started.start();
    Account vee = new Account();
    vee.setAccount(V);
    vee.setName("Vee");
    vee.setHeight(1);
    Account.setAccountName(vee);
    Message.insert(message("pg1", V, "hello from V"));
    Message comment = message("pg2", U, "nice one");
    comment.setReplyto("pg1");
    Message.insert(comment);
    Message fwd = message("pg3", U, "look at this");
    fwd.setReflink("pg1");
    fwd.setIsfwd(1);
    Message.insert(fwd);
    // The link message's id is the SHA-256 hex of LINK, with reftype link and LINK as its
    // description; the comment pg4 replies to that id.
    Message link = message(HashId.getHashId4Link(LINK), U, "Example page");
    link.setReftype("link");
    link.setRefdesc(LINK);
    link.setIscmt(2);
    Message.insert(link);
    Message linkcmt = message("pg4", U, "link talk");
    linkcmt.setReplyto(link.getId());
    Message.insert(linkcmt);
    Follow f = new Follow();
    f.setAccount(U);
    f.setFollow(V);
    Follow.record(f);
    PriMsg pm = new PriMsg();
    pm.setId("pgm1");
    pm.setFrom(V);
    pm.setTo(U);
    // The private message's bytes are stored as plain UTF-8, with no nonce.
    pm.setMsgenc("psst".getBytes(StandardCharsets.UTF_8));
    pm.setTimestamp(System.currentTimeMillis() / 1000);
    PriMsg.insert(pm);
  }

  static String page(String query, String uid) throws Exception {
    Started.Answer a = Started.get(query, uid);
    assertEquals(query, 200, a.status);
    // A page containing "File check", or any status other than 200, fails the test, with the query
    // as the message.
    assertFalse(query, a.body.contains("File check"));
    return a.body;
  }

  static void shows(String uid, String query, String... texts) throws Exception {
    String body = page(query, uid);
    for (String text : texts) {
      assertTrue(query + " lacks " + text + ":\n" + body, body.contains(text));
    }
  }

  @Test
  public void loggedInPagesShowTheirContent() throws Exception {
    shows(U, "req=index", "Vee", "hello from V", "Today", "name=\"txt\"", "do?req=logout");
    // &amp; is expected because the page escapes & inside its links.
    shows(U, "req=find", "look at this", "<blockquote>", "do?req=replys&amp;id=pg1");
    shows(U, "req=replys&id=pg1", "hello from V", "nice one", "value=\"reply\"");
    shows(U, "req=linkcmts&link=" + LINK + "&title=Example", "link talk", "name=\"link\"");
    shows(U, "req=linkfwd&link=" + LINK + "&title=Example", "value=\"linkfwd\"", "name=\"iscmt\"");
    shows(U, "req=person&p=" + V, "Vee", "hello from V", "value=\"cancel\"", "Followers 1");
    shows(U, "req=fwd&id=pg1", "hello from V", "value=\"fwd\"");
    shows(U, "req=mine", "nice one", "look at this", "Following 1");
    shows(U, "req=settings", "name=\"desc\"", "ARDOR-" + U);
    shows(U, "req=search&q=hello", "hello from V");
    shows(U, "req=search&q=Vee", "ARDOR-" + V, "Followers 1");
    shows(U, "req=search", "hello from V");
    shows(U, "req=follows&p=" + U, "Vee");
    // U has no published name, so it is shown as Guest- plus the last group of its id in
    // lowercase: UUUUU gives uuuuu.
    shows(U, "req=fans&p=" + V, "Guest-uuuuu");
    shows(U, "req=tip&p=" + V, "name=\"amnt\"", "name=\"feeNQT\"");
    shows(U, "req=sendmsg&to=" + V, "value=\"" + V + "\"");
    shows(U, "req=inbox", "psst", "Vee");
    shows(V, "req=outbox", "psst", "Guest-uuuuu");
    shows(U, "req=passphrase", "name=\"passphrase\"");
    // The tools page embeds a linkcmts link built from Started.base, the program's own address.
    shows(U, "req=tools", "location.href='" + Started.base + "?req=linkcmts&amp;link=");
    // U holds nothing on the test node, so the publish page reports a low balance.
    shows(U, "req=publish", "Publish to ARDOR network", "balance is too low");
    shows(U, "req=getPrunableMessage&transaction=none", "No data");
  }

  @Test
  public void followFormsShowOnlyOnThePagesWhoseHandlerDecidesThem() throws Exception {
    // The form follows U's relation to p: U follows V, so V's page offers cancel, and U does not
    // follow itself, so its own fans page offers follow.
    shows(U, "req=follows&p=" + V, "value=\"cancel\"");
    shows(U, "req=fans&p=" + U, "value=\"follow\"");
    for (String q : new String[] {"req=mine", "req=search&q=Vee"}) {
      String body = page(q, U);
      assertFalse(q + ":\n" + body, body.contains("value=\"follow\"") || body.contains("value=\"cancel\""));
    }
  }

  @Test
  public void publishPageShowsTheNodesBalancesOfAFundedAccount() throws Exception {
    // fund returns the account with ARDOR- in front, hence substring(6). The amounts 50000000000
    // and 2500 show as 500.0 IGNIS and 25.0 FBC, that is, 8 decimals for IGNIS and 2 for the
    // asset.
    String rs = Started.node.fund("pages test phrase", 50000000000L, 2500L);
    shows(rs.substring(6), "req=publish", "500.0 IGNIS, 25.0 FBC", "name=\"passphrase\"");
  }

  @Test
  public void anonymousUsersAreSentOnOrToTheLogin() throws Exception {
    // Guests asking for index, inbox or outbox are sent to find; guests asking for mine or publish
    // are sent to login.
    String[][] redirects = {
        {"req=index", "do?req=find"}, {"req=mine", "do?req=login"}, {"req=publish", "do?req=login"},
        {"req=inbox", "do?req=find"}, {"req=outbox", "do?req=find"}};
    for (String[] r : redirects) {
      Started.Answer a = Started.get(r[0], null);
      assertEquals(r[0], 302, a.status);
      assertTrue(r[0], a.location.endsWith(r[1]));
    }
    // These pages answer a guest with status 200 and a "Not loged in" text instead of a redirect.
    for (String q : new String[] {"req=fwd&id=pg1", "req=settings", "req=sendmsg",
        "req=linkcmts&link=" + LINK, "req=linkfwd&link=" + LINK}) {
      shows(null, q, "Not loged in");
    }
    shows(null, "req=find", "hello from V", "do?req=login");
    shows(null, "req=login", "name=\"account\"");
    // A logged-in user who asks for login is sent on to index.
    assertTrue(Started.get("req=login", U).location.endsWith("do?req=index"));
  }

}
