package nxt.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashId {

	/**
	 * The id under which a link is stored as a message: the hex SHA-256 of the link's text, so
	 * the same link always gets the same id.
	 */
	public static String getHashId4Link(String link) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Convert.toHexString(md.digest(link.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private HashId() {} // never

}
