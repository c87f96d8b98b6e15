// Stand-in for the game's server (which can't be had): the "edpv" string scrambling, server side.
// decode() inverts what the client's StringCodec.encodeString sends; encode() builds what the
// client's StringCodec.decodeString(reply, padStart, padEnd) turns back into the plain reply.
package gameserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

final class Codec {

	private static final Random RANDOM = new Random();
	private static final String JUNK = "0123456789abcdef";

	private Codec() {
	}

	/** A client value sent with pad key "ab" (a = padStart, b = padEnd) back to plain text. */
	static String decode(String value, String padKey) {
		int a = padKey.charAt(0) - '0', b = padKey.charAt(1) - '0';
		String s = value.trim().replace('@', '=');
		s = new StringBuilder(s.substring(b, s.length() - a)).reverse().toString();
		s = s.replace('-', '+').replace('_', '/');
		String t = new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		return t.substring(a, t.length() - b);
	}

	/** Plain reply text to the body the client decodes with the same pads (standard alphabet). */
	static String encode(String reply, int a, int b) {
		String t = Base64.getEncoder().encodeToString((junk(a) + reply + junk(b)).getBytes(StandardCharsets.UTF_8));
		return (junk(b) + new StringBuilder(t).reverse() + junk(a)).replace('=', '@');
	}

	static String encode(String reply, String padKey) {
		return encode(reply, padKey.charAt(0) - '0', padKey.charAt(1) - '0');
	}

	static boolean isPadKey(String key) {
		return key != null && key.matches("[0-9][0-9]");
	}

	static String md5Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String junk(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(JUNK.charAt(RANDOM.nextInt(JUNK.length())));
		return sb.toString();
	}
}
