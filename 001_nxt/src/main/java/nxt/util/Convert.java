package nxt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import nxt.PriMsg;
import nxt.peer.UtilPeer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class Convert {

	public static byte[] parseHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * gzip; PagePublish strips the 10-byte header, which Peer.processMessage puts back.
	 */
	public static byte[] compress(byte[] bytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
			gos.write(bytes);
		}
		return bos.toByteArray();
	}

	public static byte[] uncompress(byte[] bytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = gis.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * ARDOR-XXXX-XXXX-XXXX-XXXXX becomes XXXX-XXXX-XXXX-XXXXX, the uid form stored locally.
	 */
	public static String shortAcc(String accountRS) {
		return accountRS.startsWith("ARDOR-") ? accountRS.substring(6) : accountRS;
	}

	/**
	 * The node's encryptTo answer for the text to toAccount: data and nonce in hex. A failure
	 * gives an object without them.
	 */
	public static JSONObject encrypt(String text, String toAccount, String secretPhrase) {
		try {
			return UtilPeer.postApi("encryptTo",
					new BasicNameValuePair("recipient", "ARDOR-" + shortAcc(toAccount)),
					new BasicNameValuePair("messageToEncrypt", text),
					new BasicNameValuePair("secretPhrase", secretPhrase));
		} catch (Exception e) {
			Logger.logWarn("encrypt failed", e);
			return new JSONObject();
		}
	}

	/**
	 * The text of a private message between this phrase's account and otherAccount, through the
	 * node's decryptFrom, or null when it cannot be decrypted.
	 */
	public static String decrypt(PriMsg priMsg, String otherAccount, String secretPhrase) {
		if (priMsg.getNonce() == null) {
			return null;
		}
		try {
			JSONObject jo = UtilPeer.postApi("decryptFrom",
					new BasicNameValuePair("account", "ARDOR-" + shortAcc(otherAccount)),
					new BasicNameValuePair("data", toHexString(priMsg.getMsgenc())),
					new BasicNameValuePair("nonce", toHexString(priMsg.getNonce())),
					new BasicNameValuePair("secretPhrase", secretPhrase));
			return jo.has("decryptedMessage") ? jo.getString("decryptedMessage") : null;
		} catch (Exception e) {
			Logger.logWarn("decrypt failed", e);
			return null;
		}
	}

	private Convert() {} // never

}
