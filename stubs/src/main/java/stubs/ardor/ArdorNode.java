/*
 * A stand-in for the ARDOR node API, not the node itself: it keeps accounts, balances, a chain of
 * blocks and prunable messages in memory, and answers only the calls FreeBird makes, on loopback.
 */
package stubs.ardor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings (Java system properties): node.port (27876), node.asset, node.rate (the chain 2
 * bundler rate, NQT per FXT), node.phrases (';'-separated secret phrases whose accounts open with
 * node.coinsNQT coins and node.assetQNT of the asset). The API is a form POST to /nxt; the peer
 * endpoint is a JSON POST to /.
 */
public class ArdorNode {

  static final long EPOCH_BEGINNING = 1514764800000L;
  static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

  static final class Account {
    String id;
    String rs;
    byte[] publicKey;
    long balanceNQT;
    Map<String, Long> assets = new HashMap<>();
  }

  static final class Block {
    String id;
    int height;
    String hash;
    String previousBlockHash;
    long timestamp;
    JSONObject transaction;
  }

  final String asset;
  final long rate;
  final Map<String, Account> accounts = new HashMap<>();
  final List<Block> blocks = new ArrayList<>();
  final Map<String, JSONObject> transactions = new HashMap<>();
  final Map<String, JSONObject> prunables = new HashMap<>();
  final SecureRandom random = new SecureRandom();
  HttpServer server;

  public ArdorNode(String asset, long rate) {
    this.asset = asset;
    this.rate = rate;
    addBlock(null);
  }

  /** Opens the account of phrase with coins and asset units. */
  public synchronized String fund(String phrase, long coinsNQT, long assetQNT) throws GeneralSecurityException {
    Account acc = account(phrase);
    acc.balanceNQT += coinsNQT;
    acc.assets.merge(asset, assetQNT, Long::sum);
    return acc.rs;
  }

  /** Listens on 127.0.0.1 at port (0 for any free one) and returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/nxt", ex -> answer(ex, api(form(ex))));
    server.createContext("/", ex -> answer(ex, peer(new JSONObject(body(ex)))));
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    ArdorNode node = new ArdorNode(System.getProperty("node.asset", "8543914227212433347"),
        Long.parseLong(System.getProperty("node.rate", "1000000")));
    for (String phrase : System.getProperty("node.phrases", "").split(";")) {
      if (!phrase.trim().isEmpty()) {
        String rs = node.fund(phrase.trim(), Long.parseLong(System.getProperty("node.coinsNQT", "100000000000")),
            Long.parseLong(System.getProperty("node.assetQNT", "100000")));
        System.out.println("Funded " + rs);
      }
    }
    int port = node.start(Integer.parseInt(System.getProperty("node.port", "27876")));
    System.out.println("ARDOR node stand-in at http://127.0.0.1:" + port + "/nxt");
  }

  // HTTP

  static String body(HttpExchange ex) throws IOException {
    try (InputStream is = ex.getRequestBody()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      is.transferTo(bos);
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  static Map<String, String> form(HttpExchange ex) throws IOException {
    Map<String, String> params = new HashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    for (String text : new String[] {query, body(ex)}) {
      if (text == null || text.isEmpty()) {
        continue;
      }
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
        params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return params;
  }

  static void answer(HttpExchange ex, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  static JSONObject error(int code, String description) {
    return new JSONObject().put("errorCode", code).put("errorDescription", description);
  }

  // The API

  synchronized JSONObject api(Map<String, String> p) {
    try {
      String type = String.valueOf(p.get("requestType"));
      switch (type) {
      case "getAccountId": {
        Account acc = account(p.get("secretPhrase"));
        return new JSONObject().put("account", acc.id).put("accountRS", acc.rs);
      }
      case "getAccount": {
        // Unlike the real node, which answers getAccount for an address it has never seen with an
        // Unknown account error, this stub opens that address at zero.
        Account acc = known(p.get("account"));
        JSONArray balances = new JSONArray();
        for (Map.Entry<String, Long> e : acc.assets.entrySet()) {
          balances.put(new JSONObject().put("asset", e.getKey()).put("balanceQNT", String.valueOf(e.getValue())));
        }
        return new JSONObject().put("accountRS", acc.rs).put("assetBalances", balances);
      }
      case "getBalance":
        return new JSONObject().put("balanceNQT", String.valueOf(known(p.get("account")).balanceNQT));
      case "getBundlerRates":
        return new JSONObject().put("rates", new JSONArray().put(
            new JSONObject().put("chain", 2).put("minRateNQTPerFXT", String.valueOf(rate))));
      case "transferAsset":
        return transferAsset(p);
      case "getBlock": {
        int height = Integer.parseInt(p.get("height"));
        if (height < 0 || height >= blocks.size()) {
          return error(4, "Incorrect \"height\"");
        }
        return block(blocks.get(height), "true".equals(p.get("includeTransactions")));
      }
      case "getExecutedTransactions": {
        JSONArray list = new JSONArray();
        int height = Integer.parseInt(p.get("height"));
        for (JSONObject tx : transactions.values()) {
          // Only height and recipient are read; the real call's other filters, such as chain or
          // sender, are ignored here.
          if (tx.getInt("height") == height && tx.getString("recipientRS").equals(p.get("recipient"))) {
            list.put(copy(tx));
          }
        }
        return new JSONObject().put("transactions", list);
      }
      case "retrievePrunedTransaction":
      case "getPrunableMessage": {
        JSONObject message = prunables.get(p.get("transactionFullHash"));
        if (message == null) {
          return error(5, "Unknown transaction");
        }
        return type.equals("getPrunableMessage") ? message : copy(transactions.get(p.get("transactionFullHash")));
      }
      case "encryptTo":
        return encryptTo(p);
      case "decryptFrom":
        return decryptFrom(p);
      case "getPeers":
        // Lists only this stub itself, not the peers of a real node.
        return new JSONObject().put("peers", new JSONArray().put(
            new JSONObject().put("announcedAddress", "127.0.0.1:" + server.getAddress().getPort())));
      default:
        return error(1, "Incorrect request");
      }
    } catch (RuntimeException | GeneralSecurityException e) {
      return error(4, "Incorrect request: " + e.getMessage());
    }
  }

  /** The peer endpoint: getInfo, and getTransactions with their prunable messages. */
  synchronized JSONObject peer(JSONObject request) {
    if ("getInfo".equals(request.optString("requestType"))) {
      return new JSONObject().put("application", "ArdorNodeStandIn");
    }
    if ("getTransactions".equals(request.optString("requestType"))) {
      JSONArray list = new JSONArray();
      JSONArray ids = request.getJSONArray("transactionIds");
      for (int i = 0; i < ids.length(); i++) {
        JSONObject tx = transactions.get(ids.getString(i));
        if (tx != null) {
          JSONObject full = copy(tx);
          JSONObject message = prunables.get(tx.getString("fullHash"));
          if (message != null) {
            full.getJSONObject("attachment").put("message", message.getString("message"))
                .put("messageIsText", message.getBoolean("messageIsText"));
          }
          list.put(full);
        }
      }
      return new JSONObject().put("transactions", list);
    }
    return error(1, "Unsupported request");
  }

  JSONObject transferAsset(Map<String, String> p) throws GeneralSecurityException {
    if (!asset.equals(p.get("asset"))) {
      return error(5, "Unknown asset");
    }
    String recipientRS = p.get("recipient");
    if (recipientRS == null || !recipientRS.matches("ARDOR-[" + ALPHABET + "]{4}-[" + ALPHABET + "]{4}-["
        + ALPHABET + "]{4}-[" + ALPHABET + "]{5}")) {
      return error(4, "Incorrect \"recipient\"");
    }
    long quantity = Long.parseLong(p.get("quantityQNT"));
    long fee = Long.parseLong(p.get("feeNQT"));
    if (quantity <= 0) {
      return error(4, "Incorrect \"quantityQNT\"");
    }
    Account sender = account(p.get("secretPhrase"));
    if (sender.assets.getOrDefault(asset, 0L) < quantity || sender.balanceNQT < fee) {
      return error(6, "Not enough funds");
    }
    Account recipient = known(recipientRS);
    sender.assets.merge(asset, -quantity, Long::sum);
    recipient.assets.merge(asset, quantity, Long::sum);
    sender.balanceNQT -= fee;

    long now = (System.currentTimeMillis() - EPOCH_BEGINNING) / 1000;
    String fullHash = hex(sha256((sender.rs + recipientRS + quantity + now + random.nextLong())
        .getBytes(StandardCharsets.UTF_8)));
    JSONObject attachment = new JSONObject().put("asset", asset).put("quantityQNT", String.valueOf(quantity));
    String message = p.get("message");
    if (message != null) {
      boolean isText = !"false".equals(p.get("messageIsText"));
      byte[] bytes = isText ? message.getBytes(StandardCharsets.UTF_8) : unhex(message);
      if ("true".equals(p.get("messageIsPrunable"))) {
        String hash = hex(sha256(bytes));
        attachment.put("messageHash", hash);
        prunables.put(fullHash, new JSONObject().put("message", message).put("messageIsText", isText)
            .put("messageHash", hash));
      } else {
        attachment.put("message", message).put("messageIsText", isText);
      }
    }
    JSONObject tx = new JSONObject().put("fullHash", fullHash).put("type", 2).put("subtype", 1)
        .put("chain", 2).put("timestamp", now).put("senderRS", sender.rs).put("recipientRS", recipientRS)
        .put("feeNQT", String.valueOf(fee)).put("attachment", attachment);
    // Every transfer is confirmed at once in a block of its own. The real node keeps a new
    // transaction unconfirmed until a block is forged.
    transactions.put(fullHash, tx);
    tx.put("height", addBlock(tx).height);
    return new JSONObject().put("fullHash", fullHash).put("transactionJSON", tx);
  }

  static JSONObject copy(JSONObject tx) {
    return new JSONObject(tx.toString());
  }

  // Blocks

  Block addBlock(JSONObject tx) {
    Block b = new Block();
    b.height = blocks.size();
    b.previousBlockHash = b.height == 0 ? hex(new byte[32]) : blocks.get(b.height - 1).hash;
    b.timestamp = (System.currentTimeMillis() - EPOCH_BEGINNING) / 1000;
    b.transaction = tx;
    byte[] hash = sha256((b.previousBlockHash + b.height + (tx == null ? "" : tx.getString("fullHash")))
        .getBytes(StandardCharsets.UTF_8));
    b.hash = hex(hash);
    b.id = id(hash);
    blocks.add(b);
    return b;
  }

  static JSONObject block(Block b, boolean includeTransactions) {
    JSONObject json = new JSONObject().put("block", b.id).put("height", b.height)
        .put("previousBlockHash", b.previousBlockHash).put("timestamp", b.timestamp);
    if (includeTransactions) {
      JSONArray txs = new JSONArray();
      if (b.transaction != null) {
        txs.put(new JSONObject().put("type", -1).put("attachment", new JSONObject().put("chain", 2)
            .put("childTransactionFullHashes", new JSONArray().put(b.transaction.getString("fullHash")))));
      }
      json.put("transactions", txs);
    }
    return json;
  }

  // Accounts and keys

  /** The account of a secret phrase: its X25519 key, id and RS address all come from its hash. */
  Account account(String phrase) throws GeneralSecurityException {
    if (phrase == null || phrase.isEmpty()) {
      throw new IllegalArgumentException("no secretPhrase");
    }
    byte[] publicKey = agree(privateKey(phrase), BigInteger.valueOf(9));
    byte[] hash = sha256(publicKey);
    StringBuilder rs = new StringBuilder("ARDOR-");
    // The address is cut from hash bytes 8 to 24, not the Reed-Solomon encoding of the account id
    // that Ardor uses, so this address and the id below don't correspond as they do on Ardor.
    for (int i = 0; i < 17; i++) {
      rs.append(ALPHABET.charAt((hash[8 + i] & 0xff) % 32));
      if (i == 3 || i == 7 || i == 11) {
        rs.append('-');
      }
    }
    Account acc = known(rs.toString());
    acc.publicKey = publicKey;
    acc.id = id(hash);
    return acc;
  }

  /** Any RS address names an account; one never seen before opens at zero. */
  Account known(String rs) {
    if (rs == null) {
      throw new IllegalArgumentException("no account");
    }
    return accounts.computeIfAbsent(rs, k -> {
      Account acc = new Account();
      acc.rs = k;
      return acc;
    });
  }

  static PrivateKey privateKey(String phrase) throws GeneralSecurityException {
    return KeyFactory.getInstance("XDH").generatePrivate(
        new XECPrivateKeySpec(NamedParameterSpec.X25519, sha256(phrase.getBytes(StandardCharsets.UTF_8))));
  }

  /** X25519 of the private key and the point u (little-endian result). */
  static byte[] agree(PrivateKey key, BigInteger u) throws GeneralSecurityException {
    PublicKey point = KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, u));
    KeyAgreement ka = KeyAgreement.getInstance("XDH");
    ka.init(key);
    ka.doPhase(point, true);
    return ka.generateSecret();
  }

  /** The AES key that only this pair of accounts can make, for this nonce. */
  Cipher cipher(int mode, String phrase, String otherRS, byte[] nonce) throws GeneralSecurityException {
    Account other = accounts.get(otherRS);
    if (other == null || other.publicKey == null) {
      throw new IllegalArgumentException("unknown public key of " + otherRS);
    }
    byte[] le = other.publicKey.clone();
    for (int i = 0; i < le.length / 2; i++) {
      byte t = le[i];
      le[i] = le[le.length - 1 - i];
      le[le.length - 1 - i] = t;
    }
    byte[] shared = agree(privateKey(phrase), new BigInteger(1, le));
    byte[] key = sha256(concat(shared, nonce));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce, 0, 12));
    return cipher;
  }

  JSONObject encryptTo(Map<String, String> p) throws GeneralSecurityException {
    account(p.get("secretPhrase"));
    byte[] nonce = new byte[32];
    random.nextBytes(nonce);
    byte[] data = cipher(Cipher.ENCRYPT_MODE, p.get("secretPhrase"), p.get("recipient"), nonce)
        .doFinal(p.get("messageToEncrypt").getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("data", hex(data)).put("nonce", hex(nonce));
  }

  JSONObject decryptFrom(Map<String, String> p) throws GeneralSecurityException {
    account(p.get("secretPhrase"));
    try {
      byte[] text = cipher(Cipher.DECRYPT_MODE, p.get("secretPhrase"), p.get("account"), unhex(p.get("nonce")))
          .doFinal(unhex(p.get("data")));
      return new JSONObject().put("decryptedMessage", new String(text, StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      return error(8, "Decryption failed");
    }
  }

  // Bytes

  static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A block or account id: the first 8 bytes of a hash as an unsigned number. */
  static String id(byte[] hash) {
    // Reads the bytes big-endian; Nxt and Ardor read the first 8 bytes of the hash in reverse
    // order, so these ids differ from a real node's for the same key.
    return new BigInteger(1, Arrays.copyOf(hash, 8)).toString();
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  static byte[] unhex(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

}
