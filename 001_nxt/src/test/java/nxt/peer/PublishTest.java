package nxt.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxt.Account;
import nxt.Action;
import nxt.Blockhash;
import nxt.Follow;
import nxt.History;
import nxt.Message;
import nxt.PriMsg;
import nxt.Started;
import nxt.Support;
import nxt.db.DbUtils;
import nxt.util.Convert;
import nxt.util.HashId;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Publishing through the node stand-in, the block sync that reads the bundle back, tips, private
 * messages and the filling of pruned history messages. The steps run in name order: the sync runs
 * every 100 s, so one bundle holds every kind of action and is waited for once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PublishTest {

  /**
   * Id of the local post that the queued reply, forward and like all target; b1 expects exactly
   * one of each on it after the sync.
   */
  static final String PRE = "publ-pre1";
  /**
   * Account that u1 cancels following; a3 records the follow again locally so that b1 can see the
   * synced cancel remove it.
   */
  static final String W = "PUBL-WWWW-WWWW-WWWWW";
  /**
   * Holds an '&', so the GET form on the find page shows it as &amp; and formQuery must turn it
   * back before comparing.
   */
  static final String LINK_X = "http://example.org/read?id=7&lang=en";
  static final String LINK_Y = "http://example.org/y";
  /**
   * The two accounts' addresses with their first six characters dropped, the length of an "ARDOR-"
   * prefix.
   */
  static String u1;
  static String u2;
  /**
   * The history row made in start() that has a message hash but no message; b3 expects the sync to
   * fill it from the node's peers.
   */
  static History pruned;

  @BeforeClass
  public static void start() throws Exception {
    // Must run before anything else here, since u1, u2 and Started.node come from it.
    Started.start();
    u1 = Started.rs1.substring(6);
    u2 = Started.rs2.substring(6);
    Message pre = new Message();
    pre.setId(PRE);
    pre.setSender("PUBL-VVVV-VVVV-VVVVV");
    pre.setBody("a post to act on");
    Message.insert(pre);

    // A history row whose prunable message is gone, of a transfer the node's peers still know.
    Started.node.fund("pruned phrase", 100000000L, 100L);
    // Sent as hex with messageIsText false and messageIsPrunable true, so the node keeps the bytes
    // only as a prunable message keyed by the full hash.
    byte[] message = "a pruned message".getBytes(StandardCharsets.UTF_8);
    JSONObject tx = UtilPeer.postApi("transferAsset", new BasicNameValuePair("chain", "2"),
        new BasicNameValuePair("recipient", "ARDOR-2222-3333-4444-55555"),
        new BasicNameValuePair("secretPhrase", "pruned phrase"),
        new BasicNameValuePair("asset", nxt.Constants.ASSET), new BasicNameValuePair("quantityQNT", "1"),
        new BasicNameValuePair("feeNQT", "1000"), new BasicNameValuePair("message", Convert.toHexString(message)),
        new BasicNameValuePair("messageIsText", "false"), new BasicNameValuePair("messageIsPrunable", "true"));
    History his = new History();
    his.setTxid(tx.getString("fullHash"));
    // SHA-256 of the raw bytes, the same digest the node puts in the transaction's messageHash;
    // the row is inserted without the message itself.
    his.setMsghash(MessageDigest.getInstance("SHA-256").digest(message));
    History.insert(his);
    // Read back from the database so later steps compare against the stored txid.
    pruned = History.get(his.getTxid());
  }

  /**
   * uid may be null (not logged in) or a whole cookie string such as "uid=...; session" (b4); the
   * answer body must be JSON.
   */
  static JSONObject post(String uid, String... fields) throws Exception {
    return new JSONObject(Started.post(uid, fields).body);
  }

  static String page(String query, String uid) throws Exception {
    return Started.get(query, uid).body;
  }

  /**
   * Polls once a second for up to 240 s, more than twice the 100 s sync period; when the deadline
   * passes the assertion fails the test.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 240000;
    while (!done.getAsBoolean()) {
      assertTrue("the sync did not run in time", System.currentTimeMillis() < end);
      Thread.sleep(1000);
    }
  }

  /** account's like of the post PRE. */
  static Support like(String account) {
    Support like = new Support();
    like.setAccount(account);
    like.setMsgid(PRE);
    return like;
  }

  static void contains(String text, String part) {
    assertTrue(part + " not in:\n" + text, text.contains(part));
  }

  /** The query a browser sends for a page's GET form to req whose link field is link. */
  static String formQuery(String page, String req, String link) throws Exception {
    // Each GET form is matched lazily up to its own closing tag, and its name/value pairs are
    // collected in page order with &amp; unescaped. The first form whose built query starts with
    // req then link is returned. For LINK_X the page value "read?id=7&amp;lang=en" becomes
    // "read?id=7&lang=en".
    Matcher form = Pattern.compile("<form method=\"get\"[^>]*>(.*?)</form>").matcher(page);
    while (form.find()) {
      List<String> fields = new ArrayList<>();
      Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form.group(1));
      while (field.find()) {
        fields.add(field.group(1));
        fields.add(field.group(2).replace("&amp;", "&"));
      }
      String query = Started.form(fields.toArray(new String[0]));
      // The trailing '&' requires req and link to be the form's first two fields, followed by at
      // least one more.
      if (query.startsWith(Started.form("req", req, "link", link) + "&")) {
        return query;
      }
    }
    throw new AssertionError("no " + req + " form for " + link + " in:\n" + page);
  }

  @Test
  public void a1_publishRefusesAWrongPassphraseAndKeepsTheQueue() throws Exception {
    post(u1, "req", "tweet", "txt", "bundle tweet");
    post(u1, "req", "reply", "re", PRE, "txt", "bundle reply", "isfwd", "0");
    post(u1, "req", "linkcmts", "re", HashId.getHashId4Link(LINK_X), "link", LINK_X, "title", "X page",
        "txt", "bundle link comment", "isfwd", "1");
    post(u1, "req", "fwd", "id", PRE, "txt", "bundle forward", "iscmt", "0");
    post(u1, "req", "linkfwd", "fwd", HashId.getHashId4Link(LINK_Y), "link", LINK_Y, "title", "Y page",
        "txt", "bundle link forward", "iscmt", "0");
    post(u1, "req", "support", "msgid", PRE);
    post(u1, "req", "follow", "f", u2);
    post(u1, "req", "cancel", "f", W);
    post(u1, "req", "settings", "name", "Birdie", "desc", "bundle description");
    post(u1, "req", "sendmsg", "to", u2, "txt", "secret for two");
    // Ten posts give 11 actions because settings queues two (nickname and acntdesc, as a3's
    // summary shows).
    assertEquals(11, Action.accountCount(u1));

    String wrong = "incorrect secretPhrase for current account!";
    // An empty passphrase and u2's passphrase get the same refusal, and the count stays at 11, so
    // nothing is dropped.
    assertEquals(wrong, post(u1, "req", "publish", "passphrase", "").getString("errorDescription"));
    assertEquals(wrong, post(u1, "req", "publish", "passphrase", Started.P2).getString("errorDescription"));
    assertEquals(11, Action.accountCount(u1));
  }

  @Test
  public void a2_nodeRefusalComesBackAndUndoDropsTheNewestAction() throws Exception {
    // A new phrase opens an account with no coins and no asset at the node, so publishing its
    // queue fails at the node.
    String u3 = UtilPeer.postApi("getAccountId", "secretPhrase", "unfunded phrase").getString("accountRS").substring(6);
    post(u3, "req", "tweet", "txt", "never sent");
    post(u3, "req", "support", "msgid", PRE);
    assertEquals("Not enough funds", post(u3, "req", "publish", "passphrase", "unfunded phrase")
        .getString("errorDescription"));
    assertEquals(2, Action.accountCount(u3));

    // Undo removes only the newest action (the like); the tweet stays and PRE's like count goes
    // back to 1.
    assertEquals(1, post(u3, "req", "publish", "act", "undo").getInt("result"));
    assertEquals("tweet", Action.accountActions(u3).get(0).getType());
    assertFalse(Support.exist(like(u3)));
    assertEquals(1, Message.get(PRE).getSupport());
  }

  @Test
  public void a3_publishSendsTheQueueAsOneBundle() throws Exception {
    String publish = page("req=publish", u1);
    // comment 2 is the reply plus the link comment; fwd 2 is the forward plus the link forward.
    contains(publish, "tweet 1, comment 2, fwd 2, support 1,");
    contains(publish, "follow 1, cancel 1, nickname 1, acntdesc 1, pm 1");
    contains(publish, "1000.0 IGNIS, 1000.0 FBC");
    assertEquals(1, post(u1, "req", "publish", "passphrase", Started.P1).getInt("result"));
    assertEquals(0, Action.accountCount(u1));
    // The balance falls from 1000 to 989 FBC, by 11, the number of actions that were queued.
    contains(page("req=publish", u1), "989.0 FBC");
    // the cancelled follow stands again locally until the bundle is read back
    Follow w = new Follow();
    w.setAccount(u1);
    w.setFollow(W);
    Follow.record(w);
  }

  @Test
  public void a4_tipMovesTheAsset() throws Exception {
    String fee = "10000";
    // A wrong passphrase is refused before any asset moves; the right one then brings u2 from 1000
    // to 1001.15 FBC.
    assertEquals("incorrect secretPhrase for current account!", post(u1, "req", "tip", "p", u2, "amnt", "1.15",
        "feeNQT", fee, "passphrase", Started.P2).getString("errorDescription"));
    assertEquals(1, post(u1, "req", "tip", "p", u2, "amnt", "1.15", "feeNQT", fee, "passphrase", Started.P1)
        .getInt("result"));
    contains(page("req=publish", u2), "1001.15 FBC");
  }

  @Test
  public void b1_syncAppliesEveryActionOfTheBundle() throws Exception {
    // Waits for both the bundle and the pruned message, so b2 and b3 can check at once without
    // waiting again.
    waitFor(() -> !Message.query("bundle tweet").isEmpty() && History.get(pruned.getTxid()).getMessage() != null);
    contains(page("req=find", null), "bundle tweet");
    contains(page("req=find", null), "Birdie");
    contains(page("req=find", null), LINK_Y);
    contains(page("req=replys&id=" + PRE, null), "bundle reply");
    Message pre = Message.get(PRE);
    assertEquals(1, pre.getCmts());
    assertEquals(1, pre.getFwds());
    assertEquals(1, pre.getSupport());
    // The link comment page is reached through the find page's form for LINK_X, with the query a
    // browser would send.
    contains(page(formQuery(page("req=find", u1), "linkcmts", LINK_X), u1), "bundle link comment");
    assertEquals("Y page", Message.get(HashId.getHashId4Link(LINK_Y)).getBody());
    String person = page("req=person&p=" + u1, null);
    contains(person, "bundle tweet");
    contains(person, "bundle description");
    String mine = page("req=mine", u1);
    contains(mine, "bundle reply");
    contains(mine, "bundle forward");
    // u2 has no nickname, so it is listed as "Guest-" plus the last five characters of its address
    // in lower case.
    contains(page("req=follows&p=" + u1, null), "Guest-" + u2.substring(u2.length() - 5).toLowerCase());
    contains(page("req=fans&p=" + u2, null), "Birdie");
    assertFalse(Started.follows(u1, W));
    contains(page("req=search&q=bundle", null), "bundle tweet");
    contains(page("req=settings", u1), "Birdie");
    assertEquals("bundle description", Account.get(u1).getDescription());
    Support like = like(u1);
    // Fills like in place; a height above 0 shows that the row now comes from the chain.
    Support.get(like);
    assertTrue(like.getHeight() > 0);
    // Logging in with the nickname in lower case still finds u1.
    assertEquals(u1, post(null, "req", "login", "account", "birdie").getString("uid"));
  }

  @Test
  public void b2_historyKeepsTheBundleForGetPrunableMessage() throws Exception {
    String txid = Message.query("bundle tweet").get(0).getId();
    History his = History.get(txid);
    assertNotNull(his.getMessage());
    String hex = Convert.toHexString(his.getMessage());
    // GET and POST forms of getPrunableMessage must both return the stored bytes as the same hex.
    assertEquals(hex, new JSONObject(page("req=getPrunableMessage&transaction=" + txid, null)).getString("message"));
    assertEquals(hex, post(null, "req", "getPrunableMessage", "transaction", txid).getString("message"));
  }

  @Test
  public void b3_prunedHistoryMessageIsFilledFromThePeers() {
    History his = History.get(pruned.getTxid());
    assertEquals("a pruned message", new String(his.getMessage(), StandardCharsets.UTF_8));
  }

  @Test
  public void b4_passphraseDecryptsPrivateMessagesIntoTheSession() throws Exception {
    // A nonce on the stored row shows that the private message came in encrypted.
    assertNotNull(PriMsg.to(u2).get(0).getNonce());
    Started.Answer inbox = Started.get("req=inbox", u2);
    // The session cookie is the part of the returned cookie before the first ';'. It is joined
    // with the uid cookie into the string that post and page take in place of a uid.
    String session = inbox.cookie.substring(0, inbox.cookie.indexOf(';'));
    String cookies = "uid=" + u2 + "; " + session;
    contains(inbox.body, "Encrypted message");
    assertEquals("incorrect secretPhrase for current account!",
        post(cookies, "req", "passphrase", "passphrase", Started.P1).getString("errorDescription"));
    contains(page("req=inbox", cookies), "Encrypted message");
    assertEquals(1, post(cookies, "req", "passphrase", "passphrase", Started.P2).getInt("result"));
    contains(page("req=inbox", cookies), "secret for two");
    assertEquals(0, PriMsg.unread(u2));

    Started.Answer outbox = Started.get("req=outbox", u1);
    String cookies1 = "uid=" + u1 + "; " + outbox.cookie.substring(0, outbox.cookie.indexOf(';'));
    // The sender decrypts its own outbox with its own passphrase.
    post(cookies1, "req", "passphrase", "passphrase", Started.P1);
    contains(page("req=outbox", cookies1), "secret for two");
  }

  @Test
  public void c1_aForkIsRolledBackAndReadAgain() throws Exception {
    // Rows inserted at the bundle's height act as if a forked chain had written them.
    final int height = History.get(Message.query("bundle tweet").get(0).getId()).getHeight();
    final int last = Blockhash.getLast().getHeight();
    Message forked = new Message();
    forked.setId("publ-forked");
    forked.setSender(u2);
    forked.setBody("forked away");
    forked.setHeight(height);
    Message.insert(forked);
    Support forkedLike = like(u2);
    forkedLike.setHeight(height);
    Support.insert(forkedLike);
    Follow forkedFollow = new Follow();
    forkedFollow.setAccount(u2);
    forkedFollow.setFollow(W);
    forkedFollow.setHeight(height);
    Follow.record(forkedFollow);
    // Block ids at and above that height no longer match the node, so the sync must roll back to
    // there and read the chain again. The wait ends when the last height holds a real id again.
    DbUtils.doupdate("update blockhash set blockid=? where height>=?", ps -> {
      ps.setString(1, "forked");
      ps.setInt(2, height);
    });
    waitFor(() -> Blockhash.get(last).getBlockid() != null && !"forked".equals(Blockhash.get(last).getBlockid()));
    // The forked rows are gone and the bundle's rows are back once each; the one private message
    // is not duplicated.
    assertEquals(null, Message.get("publ-forked").getId());
    assertFalse(Message.query("bundle tweet").isEmpty());
    assertEquals(1, PriMsg.to(u2).size());
    assertFalse(Support.exist(forkedLike));
    assertFalse(Started.follows(u2, W));
    assertTrue(Support.exist(like(u1)));
    assertTrue(Started.follows(u1, u2));
  }

  @Test
  public void c2_publishPageShowsTheApiErrorWithTheNodeStopped() throws Exception {
    // The port is kept so that the finally block can restart the node where the app expects it.
    int port = new URL(nxt.Constants.APIURL).getPort();
    Started.node.stop();
    try {
      contains(page("req=publish", u1), "Connect to ardor api error");
    } finally {
      Started.node.start(port);
    }
  }

}
