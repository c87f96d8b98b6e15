package com.ralnovio.seabattleworld;

/**
 * App-wide flags and keys.
 */
public class AppConstants {

	/**
	 * Guards debug logging. Not final: Preferences sets it from the admin debug check box for the
	 * running process only.
	 */
	public static boolean debugEnabled = false;

	/**
	 * Shows the extra share/save-scoreboard menu items.
	 */
	public static boolean logEnabled = false;

	/**
	 * Base64 public key for the licence and in-app billing checks. This is a placeholder, not a
	 * real key.
	 */
	public static final String LICENSE_PUBLIC_KEY = "UExBQ0VIT0xERVItUFVCTElDLUtFWQ==";

	/**
	 * 20-byte salt for the licence obfuscator.
	 */
	public static final byte[] KEY_DATA = new byte[] {
		-12, 52, 49, 126, -2, -92, -58, -114, -26, -28,
		-39, -83, 66, 112, -8, -67, 86, -82, -112, 94
	};
}
