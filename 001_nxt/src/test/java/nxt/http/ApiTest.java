/*
 * Each test drives the started program over HTTP, either as a logged-in uid or as a guest. It then
 * checks the JSON answer and what was stored: queued Action rows, follow and support records,
 * message counters and account fields. U, V and the other ids are used only here, so the shared
 * in-memory database does not mix them with other test classes.
 */
package nxt.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nxt.Account;
import nxt.Action;
import nxt.Message;
import nxt.Started;
import nxt.Support;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local POST calls, through the started program.
 */
public class ApiTest {

  static final String U = "APIA-UUUU-UUUU-UUUUU";
  static final String V = "APIA-VVVV-VVVV-VVVVV";

  @BeforeClass
  public static void start() throws Exception {
    Started.start();
  }

  static JSONObject post(String uid, String... fields) throws Exception {
    return new JSONObject(Started.post(uid, fields).body);
  }

  /** The JSON of the newest queued action of uid, which must be of this type. */
  static JSONObject queued(String uid, String type) {
    // Index 0 is taken as the newest action, so each check must come right after the POST that
    // queued it, before any other POST by the same uid.
    List<Action> actions = Action.accountActions(uid);
    assertEquals(type, actions.get(0).getType());
    return new JSONObject(actions.get(0).getJsonstr());
  }

  static void same(String json, JSONObject actual) {
    // similar compares keys and values regardless of order, so {"a":1,"b":2} matches
    // {"b":2,"a":1}; the actual JSON serves as the failure message.
    assertTrue(actual.toString(), new JSONObject(json).similar(actual));
  }

  static void refused(String description, JSONObject answer) {
    // A refusal carries no result key, only an error description.
    assertFalse(answer.toString(), answer.has("result"));
    assertEquals(description, answer.getString("errorDescription"));
  }

  @Test
  public void loginSetsTheUidCookieAndLogoutClearsIt() throws Exception {
    // The lowercase account with its prefix is accepted and answered as the upper-case uid without
    // ARDOR-. The cookie value runs from uid= up to the first ';'.
    Started.Answer a = Started.post(null, "req", "login", "account", "ardor-apia-uuuu-uuuu-uuuuu");
    assertEquals(U, new JSONObject(a.body).getString("uid"));
    assertTrue(a.cookie, a.cookie.startsWith("uid=" + U + ";"));
    Account named = new Account();
    named.setAccount(V);
    named.setName("Apian");
    named.setHeight(1);
    // Giving V the published name Apian lets the second login use the nickname instead of the
    // account id.
    Account.setAccountName(named);
    assertEquals(V, post(null, "req", "login", "account", "Apian").getString("uid"));

    Started.Answer out = Started.get("req=logout", U);
    assertTrue(out.location.endsWith("do?req=login"));
    // An empty value with Max-Age=0 is what tells the browser to drop the cookie.
    assertTrue(out.cookie, out.cookie.startsWith("uid=;") && out.cookie.contains("Max-Age=0"));
  }

  @Test
  public void loginRefusesBadAccountsAndUnknownNicknames() throws Exception {
    // After its prefix, this account has three groups where U has four, so it is refused. An
    // unpublished nickname is refused with a message of its own.
    refused("Invalid ARDOR account", post(null, "req", "login", "account", "ARDOR-APIA-UUUU-UUUUU"));
    refused("Nickname not exist or unpublished", post(null, "req", "login", "account", "nobody"));
  }

  @Test
  public void postsAreQueuedAsActions() throws Exception {
    // A result of 1 means the tweet was queued, not published; the queued JSON holds the text
    // under "tweet".
    assertEquals(1, post(U, "req", "tweet", "txt", "hi all").getInt("result"));
    assertEquals("hi all", queued(U, "tweet").getString("tweet"));
    // isfwd 1 is kept in the queued comment and iscmt 1 in the queued forward, while a flag sent
    // as 0 is left out, as the expected objects show.
    post(U, "req", "reply", "re", "m1", "txt", "agreed", "isfwd", "1");
    same("{\"cmt\":\"m1\",\"txt\":\"agreed\",\"isfwd\":1}", queued(U, "comment"));
    post(U, "req", "fwd", "id", "m1", "txt", "see", "iscmt", "0");
    same("{\"fwd\":\"m1\",\"txt\":\"see\"}", queued(U, "fwd"));
    // Although re and fwd name nolink, the queued action points at the link itself and carries its
    // title.
    post(U, "req", "linkcmts", "re", "nolink", "link", "http://e.com/", "title", "E", "txt", "t1", "isfwd", "0");
    same("{\"cmt\":\"http://e.com/\",\"title\":\"E\",\"txt\":\"t1\"}", queued(U, "comment"));
    post(U, "req", "linkfwd", "fwd", "nolink", "link", "http://e.com/", "title", "E", "txt", "t2", "iscmt", "1");
    same("{\"fwd\":\"http://e.com/\",\"title\":\"E\",\"txt\":\"t2\",\"iscmt\":1}", queued(U, "fwd"));
    post(U, "req", "sendmsg", "to", V, "txt", "secret");
    same("{\"pm\":\"secret\",\"to\":\"" + V + "\"}", queued(U, "pm"));
  }

  @Test
  public void textIsCheckedAfterTheLogin() throws Exception {
    // The login check comes first, so a guest gets "Login pls". A single space counts as empty
    // text, and 256 characters is one over the limit.
    refused("Login pls", post(null, "req", "tweet", "txt", "x"));
    refused("Text shouldn't be empty", post(U, "req", "tweet", "txt", " "));
    StringBuilder longtxt = new StringBuilder();
    for (int i = 0; i < 256; i++) {
      longtxt.append('x');
    }
    refused("Text length must not exceed 255", post(U, "req", "reply", "re", "m1", "txt", longtxt.toString(), "isfwd", "0"));
  }

  @Test
  public void supportCountsOnceAndRefusesARepeat() throws Exception {
    Message m = new Message();
    m.setId("apim1");
    m.setSender(V);
    m.setBody("likeable");
    // The message is stored directly, as the block sync does, so its support count starts at 0.
    Message.insert(m);
    assertEquals(1, post(U, "req", "support", "msgid", "apim1").getInt("result"));
    assertEquals(1, Message.get("apim1").getSupport());
    same("{\"support\":\"apim1\"}", queued(U, "support"));
    // A second like is refused and leaves both the Support record and the count of 1 unchanged.
    refused("Already liked", post(U, "req", "support", "msgid", "apim1"));
    Support s = new Support();
    s.setAccount(U);
    s.setMsgid("apim1");
    assertTrue(Support.exist(s));
    assertEquals(1, Message.get("apim1").getSupport());
  }

  @Test
  public void followAndCancelKeepOnlyTheNewestIntent() throws Exception {
    String w = "APIW-WWWW-WWWW-WWWWW";
    // Following records the relation at once and queues a follow action; cancelling removes the
    // relation and queues a cancel action.
    post(U, "req", "follow", "f", w);
    assertTrue(Started.follows(U, w));
    same("{\"follow\":\"" + w + "\"}", queued(U, "follow"));
    post(U, "req", "cancel", "f", w);
    assertFalse(Started.follows(U, w));
    same("{\"cancel\":\"" + w + "\"}", queued(U, "cancel"));
    // After the cancel, no follow action for w remains in the queue, so the follow is dropped
    // rather than sent along with its undo.
    for (Action a : Action.accountActions(U)) {
      assertFalse(w.equals(a.getRid()) && "follow".equals(a.getType()));
    }
  }

  @Test
  public void settingsKeepTheLocalNameAndDescription() throws Exception {
    String s = "APIS-SSSS-SSSS-SSSSS";
    // Settings store the name and description on the local account, queue the description as
    // acntdesc, and count one nickname action for s.
    post(s, "req", "settings", "name", "Essie", "desc", "about me");
    Account acc = Account.get(s);
    assertEquals("Essie", acc.getLocalname());
    assertEquals("about me", acc.getDescription());
    same("{\"acntdesc\":\"about me\"}", queued(s, "acntdesc"));
    assertEquals(1, Action.accountActionCount(s).get("nickname").intValue());

    // a<b fails the nickname check. "taken" is refused even though the stored name is "Taken", so
    // the used-name check ignores case.
    refused("Input valid nickname pls", post(s, "req", "settings", "name", "a<b"));
    Account taken = new Account();
    taken.setAccount("APIT-TTTT-TTTT-TTTTT");
    taken.setName("Taken");
    taken.setHeight(1);
    Account.setAccountName(taken);
    refused("This nickname is already used by others", post(s, "req", "settings", "name", "taken"));
  }

  @Test
  public void missingOrUnknownRequestTypes() throws Exception {
    // GET answers with a page and POST with JSON. A POST-only req over GET gives the type error,
    // while an unknown req over POST gives the same error as a missing one.
    assertTrue(Started.get("", null).body.contains("Incorrect request!"));
    assertTrue(Started.get("req=tweet", null).body.contains("Incorrect request type!"));
    refused("Incorrect request", post(U));
    refused("Incorrect request", post(U, "req", "nosuch"));
  }

  /** A request from 127.0.0.2, which the default settings do not let in. */
  static String fromOtherHost(String request) throws Exception {
    URL url = new URL(Started.base);
    try (Socket socket = new Socket()) {
      socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
      socket.connect(new InetSocketAddress(url.getHost(), url.getPort()));
      OutputStream os = socket.getOutputStream();
      os.write(request.getBytes(StandardCharsets.UTF_8));
      os.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (String line; (line = in.readLine()) != null;) {
        sb.append(line).append('\n');
      }
      return sb.toString();
    }
  }

  @Test
  public void otherHostsAreRefusedButMayLogIn() throws Exception {
    // Pages and ordinary POSTs from the other host get "No permission", while a login from it is
    // still answered with the uid.
    assertTrue(fromOtherHost("GET /do?req=find HTTP/1.0\r\n\r\n").contains("No permission"));
    String form = "req=tweet&txt=x";
    String tweet = fromOtherHost("POST /do HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
        + "Content-Length: " + form.length() + "\r\n\r\n" + form);
    assertTrue(tweet, tweet.contains("\"errorDescription\":\"No permission\""));
    form = "req=login&account=ARDOR-" + V;
    String login = fromOtherHost("POST /do HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
        + "Content-Length: " + form.length() + "\r\n\r\n" + form);
    assertTrue(login, login.contains("\"uid\":\"" + V + "\""));
  }

}
