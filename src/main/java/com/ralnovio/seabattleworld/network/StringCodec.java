/*
 * Reversibly scrambles strings: encodeString wraps the text in hex padding cut from an MD5 hash of
 * the current time, Base64-encodes it, reverses it, wraps it again and swaps '=' for '@', and
 * decodeString undoes these steps in reverse order. Pad lengths are drawn at random per instance
 * and are not stored in the output, so decoding needs the same padStart and padEnd, available
 * through getPadStart, getPadEnd or getPadKey.
 */
package com.ralnovio.seabattleworld.network;

import android.util.Base64;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.utils.DateUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class StringCodec {
	
	private static final String LOG_TAG=StringCodec.class.getSimpleName();
	
	private static final String KEY_FORMAT_TWO_INTS = "%d%d";
	
	private static final String KEY_FORMAT_TWO_STRINGS = "%s_%s";
	
	private static final String KEY_FORMAT_STRING_INT = "%s_%s_%d";
	
	private static final String KEY_FORMAT_FOUR_INTS = "%d_%d_%d_%d";
	
	private static final String HASH_ALGORITHM = "MD5";
	
	private static final char BASE64_PAD_CHAR = '=';
	
	private static final char CUSTOM_PAD_CHAR = '@';
	
	private static final String CHARSET_NAME = "UTF-8";
	
	private static final int MIN_PAD_LENGTH = 1;
	
	private static final int MAX_PAD_LENGTH = 3;

	private int padStart = 0;
	
	private int padEnd = 0;
	
	public StringCodec() {
		Random rand = new Random();
		// nextInt(3) yields 0 to 2, so each pad length lies in 1 to 3.
		this.padStart = rand.nextInt(MAX_PAD_LENGTH) + MIN_PAD_LENGTH;
		this.padEnd = rand.nextInt(MAX_PAD_LENGTH) + MIN_PAD_LENGTH;
	}
	
	private static String deviceHashPrefix(int padCount){
		
		// md5Hex yields 32 hex characters, so longer padding cannot be cut from it; the pads of 1
		// to 3 passed in by encodeString never reach this branch.
		if (padCount > 32)
			// Can't return more than the md5 hash.
			return null;
		
		final String formatTimeStr = DateUtils.formatNowDateTime();
		
		String hash = md5Hex(formatTimeStr);
		
		// Padding is hex digits only, so it never contains '=' and the '=' to '@' swap leaves it
		// alone; decoding checks only its length, not its content.
		return hash.substring(0, padCount);
	}
	
	/**
	 * Pass pad1 as the encoder's padStart and pad2 as its padEnd. Example: "ab" with padStart 2
	 * and padEnd 1 encodes to 1 hex char, 8 reversed Base64 chars and 2 hex chars; the first strip
	 * drops 1 in front and 2 behind, reverse and decode give 5 characters, and the second strip
	 * drops 2 in front and 1 behind to leave "ab". Input shorter than pad1 + pad2 makes substring
	 * throw.
	 */
	public static String decodeString(String dString, int pad1, int pad2){

		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG, "************* decodeString *************** ");
		Log.d(LOG_TAG,"Length           " + dString.length());
		Log.d(LOG_TAG,pad2 + ":" + pad1);
		Log.d(LOG_TAG,"Replace @ with = " + dString );}
		
		// Must run before Base64 decoding, because '@' is not a Base64 character.
		dString = dString.replace('@','=');
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"UnPad            " + dString);}
		
		dString = stripPadding(dString, pad2, pad1);
				
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"Reverse          " + dString);}

		dString = reverseString(dString);
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"decodeBase64     " + dString);}
		
		dString = base64Decode(dString);
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"unPadString      " + dString);}
		
		dString = stripPadding(dString, pad1, pad2);	
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG, "After          >>" + dString.trim() + "<<");
		Log.d(LOG_TAG,"Length           " + dString.length());
		Log.d(LOG_TAG, "************* decodeString end *************** ");}
		
		return dString.trim();
	}
	
	public static String md5Hex (String message) {
		try {
			MessageDigest md =
					MessageDigest.getInstance(HASH_ALGORITHM);
			// getBytes() uses the platform default charset.
			byte[] digesta = md.digest(message.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digesta.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1, 3) keeps the last two,
				// zero-padding each byte: 0x0A becomes "10a", then "0a".
				sb.append(Integer.toHexString(0x0100 + (digesta[i] & 0x00FF))
						.substring(1, 3));
			}
			return sb.toString();    
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when MD5 is unavailable.
		return null;
	}
	
	private static String padWith(String bString, int pad2, int pad1){
			
		String full = deviceHashPrefix(pad2) + bString + deviceHashPrefix(pad1);
		
		return full;
	}
	
	private static String base64Encode(String dString) {
		 // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP keeps the output on one
		 // line.
		 return Base64.encodeToString(dString.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
	}
	
	private static String base64Decode(String dString) {
		return new String(Base64.decode(dString.getBytes(), Base64.DEFAULT));
}
	
	private static String stripPadding(String bString, int pad2, int pad1){
		// length - pad1 - pad2 + pad2 reduces to length - pad1, so this drops pad2 characters in
		// front and pad1 at the end; length 11 with pad2 1 and pad1 2 keeps indexes 1 to 8.
		String ret = bString.substring(pad2, bString.length() - pad1 - pad2 + pad2);
		return ret;
	}
	
	private static String reverseString(String bString){
		StringBuilder sb = new StringBuilder(bString);
		String reversed = sb.reverse().toString();
		return reversed;
	}

	public int getPadStart(){
		return padStart;
	}

	/**
	 * For example, 1, 2, 3, 4 gives "1_2_3_4".
	 */
	public String formatFourInts(int p1, int p2, int p3, int p4) {
		return String.format(KEY_FORMAT_FOUR_INTS, p1, p2, p3, p4);	
	}

	/**
	 * The inner padding uses (padStart, padEnd) and the outer padding the swapped order (padEnd,
	 * padStart); reversing moves trailing '=' Base64 padding to the front, and decodeString
	 * mirrors each step.
	 */
	public String encodeString(String dString){

		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG, "************* encodeString *************** ");
		Log.d(LOG_TAG,"Length       " + dString.length());
		Log.d(LOG_TAG, padStart + ":" + padEnd);
		Log.d(LOG_TAG,"padString        " + dString);}
		
		/*Add padding*/
		dString = padWith(dString, padStart, padEnd);
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"encodeBase64     " + dString);}
		
		/*Base64 Encode*/
		
		dString = base64Encode(dString);
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"reversString     " + dString);}

		/*Reverse String*/

		dString = reverseString(dString);

		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"padString        " + dString);}

		/*Add padding*/
		dString = padWith(dString, padEnd, padStart);
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG,"After            " + dString);
		Log.d(LOG_TAG,"Replace = with @ " + dString);}
		
		dString = dString.replace('=', '@');
		
		if (AppConstants.debugEnabled){
		Log.d(LOG_TAG, "After          >>" + dString.trim() + "<<");
		Log.d(LOG_TAG,"Length           " + dString.length());
		Log.d(LOG_TAG, "************* encodeString end *************** ");}
		
		return dString.trim();
	}

	public String formatStringPair(String p1, String p2) {
		return String.format(KEY_FORMAT_TWO_STRINGS, p1, p2);
	}

	/**
	 * For example, ("a", "b", 7) gives "a_b_7".
	 */
	public String formatStringPairWithInt(String p1, String p2, int p3) {
		return String.format(KEY_FORMAT_STRING_INT, p1, p2, p3);
	}

	public int getPadEnd() {
		return padEnd;
	}
	
	/**
	 * Joins both lengths with no separator, e.g. 2 and 3 give "23"; the result stays readable only
	 * because each length is a single digit from 1 to 3.
	 */
	public String getPadKey(){
		return String.format(KEY_FORMAT_TWO_INTS, padStart, padEnd);
	}
}
