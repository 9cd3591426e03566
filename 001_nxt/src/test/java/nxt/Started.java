package nxt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.ardor.ArdorNode;

/**
 * Starts the node stand-in and then the program once per test run, as FreeBird.main does, on a
 * fresh in-memory database and free ports, and calls the program over HTTP.
 */
public final class Started {

  public static String base;
  /** Two secret phrases whose accounts the node stand-in opens with coins and the asset. */
  public static final String P1 = "first test phrase";
  public static final String P2 = "second test phrase";
  public static String rs1;
  public static String rs2;
  public static ArdorNode node;

  public static synchronized void start() throws Exception {
    if (base != null) {
      return;
    }
    node = new ArdorNode(FreeBird.getStringProperty("fb.asset"), 1000000L);
    rs1 = node.fund(P1, 100000000000L, 100000L);
    rs2 = node.fund(P2, 100000000000L, 100000L);
    String nodeUrl = "http://127.0.0.1:" + node.start(0) + "/nxt";
    System.setProperty("fb.apiUrl", nodeUrl);
    System.setProperty("fb.nodeUrl", nodeUrl);
    int port = freePort();
    System.setProperty("fb.dbUrl", "jdbc:h2:mem:freebird" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
    System.setProperty("fb.apiServerPort", String.valueOf(port));
    FreeBird.main(new String[0]);
    base = "http://127.0.0.1:" + port + "/do";
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Whether the follow table holds account following follow. */
  public static boolean follows(String account, String follow) {
    Follow f = new Follow();
    f.setAccount(account);
    f.setFollow(follow);
    return Follow.exist(f);
  }

  /** One answer: its status, its Set-Cookie and Location headers, and its body. */
  public static final class Answer {
    public int status;
    public String cookie;
    public String location;
    public String body;
  }

  /** GET do?QUERY, with uid as the login cookie when not null (or as the cookies, given with '='). */
  public static Answer get(String query, String uid) throws IOException {
    return call(new URL(base + "?" + query), uid, null);
  }

  /** POST to do with the form fields name, value, ... */
  public static Answer post(String uid, String... fields) throws IOException {
    return call(new URL(base), uid, form(fields));
  }

  /** The form fields name, value, ... encoded as a browser sends them. */
  public static String form(String... fields) throws IOException {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
          .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    }
    return form.toString();
  }

  private static Answer call(URL url, String uid, String form) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setInstanceFollowRedirects(false);
    if (uid != null) {
      con.setRequestProperty("Cookie", uid.contains("=") ? uid : "uid=" + uid);
    }
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream os = con.getOutputStream()) {
        os.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    Answer answer = new Answer();
    answer.status = con.getResponseCode();
    answer.cookie = con.getHeaderField("Set-Cookie");
    answer.location = con.getHeaderField("Location");
    InputStream is = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    if (is != null) {
      byte[] buffer = new byte[4096];
      int n;
      while ((n = is.read(buffer)) > 0) {
        bos.write(buffer, 0, n);
      }
      is.close();
    }
    answer.body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
    return answer;
  }

  private Started() {}

}
