/*
 * Provides the Android client's calls to a remote game service, one public method per server
 * endpoint. Almost every method follows the same path: it builds a list of form fields, optionally
 * adds a fresh codec's pad key as "edpv" and runs identifying text fields through that codec, and
 * sends MD5 hex digests of passwords. It then passes the endpoint name, the fields and that same
 * codec's pad start and end to a helper inherited from WebServiceBase. Results come back as raw
 * strings, or as a Bitmap for the picture fetch, and network failures surface as ServerException.
 * The single shared state is the lazily created singleton and its socket factory, which only the
 * direct picture upload uses.
 */
package com.ralnovio.seabattleworld.network;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.ralnovio.seabattleworld.AppConstants;

/**
 * Singleton facade over WebServiceBase; its methods hold no per-call state in fields, since each
 * call creates its own StringCodec and parameter list. A codec therefore cannot leak between
 * concurrent requests through this class.
 */
public final class ServerClient extends WebServiceBase {
	/**
	 * Log tag used only by the debug logging in setAccountPicture.
	 */
	private static final String TAG = "f";

	/**
	 * Lazily filled by getInstance and never reset, so once set every caller shares the same
	 * object for the life of the process.
	 */
	private static ServerClient instance = null;
	/**
	 * Socket factory registered for the HTTPS scheme in setAccountPicture; no other method here
	 * reads it.
	 */
	private final HttpsSocketFactory sslSocketFactory = new HttpsSocketFactory();

	/**
	 * Private so that getInstance is the only way to obtain a ServerClient.
	 */
	private ServerClient() {
	}

	/**
	 * Returns the shared client, creating it on first use. The unsynchronized null check lets
	 * later calls skip the lock; creation happens under the class lock.
	 */
	public static ServerClient getInstance() {
		if (instance == null) {
			synchronized (ServerClient.class) {
				// Rechecked inside the lock because two threads can both pass the outer check;
				// only the first to enter creates the instance and the second finds it set.
				if (instance == null) {
					instance = new ServerClient();
				}
			}
		}

		return instance;
	}

	/**
	 * Presizes the list for the caller's expected number of fields, plus one slot for the "edpv"
	 * key when encryption is on. For example, newParamList(3, true) gives capacity 4 and
	 * newParamList(3, false) gives 3. The size is only an initial capacity, so adding more fields
	 * than counted still works because ArrayList grows.
	 */
	private static List<NameValuePair> newParamList(int size, boolean useEncryption) {
		return new ArrayList<NameValuePair>(useEncryption?size + 1:size);
	}

	/**
	 * Fetches the front-end server address directly, without the callWebService helpers: it builds
	 * its own request, posts it with executePost and decodes the reply itself. The string "-1" is
	 * the failure value: it is returned when the form entity cannot be encoded, when the server
	 * reply is "-1", or when decoding yields null. This method shows how the codec pair is used,
	 * because the same codec that produced "edpv" supplies the pad start and end used to decode
	 * the response.
	 */
	public String getFrontEndServerIp(boolean useEncryption) throws ServerException {
		// The full HTTPS URL, on port 443, is assembled here instead of coming from the base
		// class, so changing the host for other endpoints does not move this one.
		String webserviceUrl = "https://" + "fe.backend.example" + ":" + 443 + "/cgi-bin/bw/" + "AndroidFrontEndServerIP.php";
		List<NameValuePair> paramList = newParamList(1, useEncryption);

		final StringCodec codec = new StringCodec();

		// Without encryption no "edpv" is sent, and the reply is returned as is.
		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		HttpPost request = createPostRequest(webserviceUrl);

		// The UnsupportedEncodingException can only come from the charset name; it maps to "-1"
		// instead of an exception, so callers must check the return value rather than catch.
		try {
			request.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return "-1";
		}

		String str = executePost(request);

		// Decoding is skipped for "-1" so the failure value passes through unchanged; any other
		// reply under encryption is decoded with this call's own pad start and end.
		if (!str.equals("-1") && useEncryption) {
			str = StringCodec.decodeString(str, codec.getPadStart(), codec.getPadEnd());
		}

		// Catches a null from decodeString, so the caller receives either a usable string or "-1",
		// never null.
		if (str == null) {
			return "-1";
		}

		return str;
	}

	/**
	 * Logs in by email. Under encryption the email goes through the codec; the password is always
	 * sent as an MD5 hex digest, never in plain form, in either mode. Like every account call here
	 * it passes false for the refresh flag, so a login is never requested as a forced refresh.
	 */
	public String loginWithEmail(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		// md5Hex is applied whether or not encryption is on, so the server always receives a
		// digest in the "password" field.
		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		// The pad start and end come from the same codec that made "edpv" and encoded the email;
		// passing values from a different codec would break the pairing shown in
		// getFrontEndServerIp.
		return callWebService("LoginWithEmailCheckBlock.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Same flow as loginWithEmail, but identifies the user by nickname, which is the field encoded
	 * under encryption.
	 */
	public String loginWithNickname(String nickname, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("nickname", codec.encodeString(nickname)));
		} else {
			paramList.add(new BasicNameValuePair("nickname", nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("LoginWithNicknameCheckBlock.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Registers a full account. Email, nickname and country code are encoded under encryption,
	 * while device token, app and OS versions and device name always go as plain text. The
	 * password is sent as its MD5 digest and the request carries the fixed deviceType value used
	 * across this class.
	 */
	public String registerUser(String email, String password, String nickname, String deviceToken, String appVersion, String osVersion, String deviceName, String countryCode, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(10, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("nickname", codec.encodeString(nickname)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("nickname", nickname));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("deviceToken", deviceToken));
		paramList.add(new BasicNameValuePair("appVersion", appVersion));
		paramList.add(new BasicNameValuePair("osVersion", osVersion));
		paramList.add(new BasicNameValuePair("deviceName", deviceName));
		// The same literal "2" is sent as deviceType by every method here that includes that
		// field.
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RegUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Registers a guest account tied to the device. There is no user-chosen password: the MD5
	 * digest of deviceId is sent as "password", so the same device id must be hashed again by
	 * later guest calls such as convertGuestUser.
	 */
	public String registerGuestUser(String deviceId, String countryCode, String deviceToken, String appVersion, String osName, String deviceModel, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(8, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			// toUpperCase runs before encoding, so "us" and "US" reach the server as the same
			// value; a null countryCode throws NullPointerException here before any request is
			// made.
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode.toUpperCase())));
		} else {
			paramList.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		}

		// The device id is what proves the guest's identity; changing how it is hashed would stop
		// existing guests from converting.
		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(deviceId)));
		paramList.add(new BasicNameValuePair("deviceToken", deviceToken));
		paramList.add(new BasicNameValuePair("appVersion", appVersion));
		paramList.add(new BasicNameValuePair("osVersion", osName));
		paramList.add(new BasicNameValuePair("deviceName", deviceModel));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RegGuestUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Turns a guest account into a regular one. The guest is identified by its email and the MD5
	 * of its deviceId, matching how registerGuestUser set the guest password, and the new email,
	 * nickname and MD5 of the new password are sent alongside.
	 */
	public String convertGuestUser(String guestEmail, String deviceId, String newEmail, String newPassword, String nickname, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(7, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(guestEmail)));
			paramList.add(new BasicNameValuePair("newEmail", codec.encodeString(newEmail)));
			paramList.add(new BasicNameValuePair("newNickname", codec.encodeString(nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", guestEmail));
			paramList.add(new BasicNameValuePair("newEmail", newEmail));
			paramList.add(new BasicNameValuePair("newNickname", nickname));
		}

		// Old and new credentials are both digests: "password" from the device id and
		// "newPassword" from the chosen password.
		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(deviceId)));
		paramList.add(new BasicNameValuePair("newPassword", StringCodec.md5Hex(newPassword)));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("ConvertGuestUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Posts to the same endpoint as convertGuestUser with the same field names, but sends no
	 * "newNickname"; the server tells the two cases apart only by that field's absence.
	 */
	public String convertGuestUserEmail(String guestEmail, String deviceId, String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(6, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(guestEmail)));
			paramList.add(new BasicNameValuePair("newEmail", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", guestEmail));
			paramList.add(new BasicNameValuePair("newEmail", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(deviceId)));
		paramList.add(new BasicNameValuePair("newPassword", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("ConvertGuestUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Changes the nickname of the account identified by email and password; both email and the new
	 * nickname are encoded under encryption.
	 */
	public String updateNick(String email, String password, String nickname, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("nickname", codec.encodeString(nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("nickname", nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateNick.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Sends device details for an account to UpdateUser.php. Four other methods post to that
	 * endpoint too, each with a different subset of fields, so the server decides what to update
	 * from which fields are present. Country code is upper-cased before encoding, and a null value
	 * throws before the request.
	 */
	public String updateUserDevice(String email, String password, String countryCode, String appVersion, String deviceModel, String osName, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(8, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			// Upper-casing happens before encoding so the encoded text already holds the
			// normalised code.
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode.toUpperCase())));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("appVersion", appVersion));
		paramList.add(new BasicNameValuePair("osVersion", osName));
		paramList.add(new BasicNameValuePair("deviceName", deviceModel));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Same as updateUserDevice with "deviceToken" added, letting one request update both the
	 * device details and the push token.
	 */
	public String updateUserDeviceAndToken(String email, String password, String countryCode, String appVersion, String deviceModel, String osName, String deviceToken, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(9, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode.toUpperCase())));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode.toUpperCase()));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("appVersion", appVersion));
		paramList.add(new BasicNameValuePair("osVersion", osName));
		paramList.add(new BasicNameValuePair("deviceName", deviceModel));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("deviceToken", deviceToken));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Updates only the device token on UpdateUser.php; no app version, OS or device name fields
	 * are sent, so those are left to the server's handling of absent fields.
	 */
	public String updateUserDeviceToken(String email, String password, String deviceToken, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("deviceToken", deviceToken));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Changes the password through UpdateUser.php. The current password and the new one are both
	 * sent as MD5 digests, and device details travel with the request.
	 */
	public String updateUserPassword(String email, String password, String newPassword, String deviceToken, String appVersion, String osName, String deviceModel, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(9, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("newPassword", StringCodec.md5Hex(newPassword)));
		paramList.add(new BasicNameValuePair("deviceToken", deviceToken));
		paramList.add(new BasicNameValuePair("appVersion", appVersion));
		paramList.add(new BasicNameValuePair("osVersion", osName));
		paramList.add(new BasicNameValuePair("deviceName", deviceModel));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Saves a game's fleet layout. Player ids, game id and moves left are sent as decimal strings
	 * under short names p1 to p6, nicknames go through the main codec under encryption, and the
	 * layout itself is always encoded. The response is tied to the main codec, not to the layout's
	 * codec.
	 */
	public String saveFleetPosition(String email, String password, int gameId, int player1Id, String player1Nickname, int player2Id, String player2Nickname, int movesLeft, String fleetPosition, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(11, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("p3", codec.encodeString(player1Nickname)));
			paramList.add(new BasicNameValuePair("p5", codec.encodeString(player2Nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("p3", player1Nickname));
			paramList.add(new BasicNameValuePair("p5", player2Nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		paramList.add(new BasicNameValuePair("p2", String.valueOf(player1Id)));
		paramList.add(new BasicNameValuePair("p4", String.valueOf(player2Id)));
		paramList.add(new BasicNameValuePair("p6", String.valueOf(movesLeft)));

		// A second codec is used for the layout so it is encoded even when useEncryption is false;
		// its key travels as "p7" and is independent of "edpv".
		final StringCodec fleetPositionCodec = new StringCodec();

		paramList.add(new BasicNameValuePair("p7", fleetPositionCodec.getPadKey()));
		paramList.add(new BasicNameValuePair("p8", fleetPositionCodec.encodeString(fleetPosition)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		// The main codec's pad start and end are passed, since only "edpv" belongs to the response
		// handling; the layout codec's pads are not needed after encoding.
		return callWebService("SaveFleetPosition.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Reports a move. Score and sunk ship count join the ids as p6 and p7, and the field string is
	 * always encoded with its own codec, whose key is sent as "p8" and the encoded field as "p9".
	 * Nicknames p3 and p5 are encoded only under encryption.
	 */
	public String makeDraw(String email, String password, int gameId, int player1Id, String player1Nickname, int player2Id, String player2Nickname, int score, String field, int sunkShips, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(12, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("p3", codec.encodeString(player1Nickname)));
			paramList.add(new BasicNameValuePair("p5", codec.encodeString(player2Nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("p3", player1Nickname));
			paramList.add(new BasicNameValuePair("p5", player2Nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		paramList.add(new BasicNameValuePair("p2", String.valueOf(player1Id)));
		paramList.add(new BasicNameValuePair("p4", String.valueOf(player2Id)));
		paramList.add(new BasicNameValuePair("p6", String.valueOf(score)));
		paramList.add(new BasicNameValuePair("p7", String.valueOf(sunkShips)));

		// Separate codec so the field is encoded in both modes, with its key independent of
		// "edpv".
		final StringCodec fieldCodec = new StringCodec();

		paramList.add(new BasicNameValuePair("p8", fieldCodec.getPadKey()));
		paramList.add(new BasicNameValuePair("p9", fieldCodec.encodeString(field)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("MakeDraw.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Builds exactly the same fields as makeDraw, including the separately encoded field in p8 and
	 * p9, and differs only in posting to MakeFinalDraw.php.
	 */
	public String getMakeFinalDraw(String email, String password, int gameId, int player1Id, String player1Nickname, int player2Id, String player2Nickname, int score, String field, int sunkShips, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(12, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("p3", codec.encodeString(player1Nickname)));
			paramList.add(new BasicNameValuePair("p5", codec.encodeString(player2Nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("p3", player1Nickname));
			paramList.add(new BasicNameValuePair("p5", player2Nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("p1", String.valueOf(gameId)));
		paramList.add(new BasicNameValuePair("p2", String.valueOf(player1Id)));
		paramList.add(new BasicNameValuePair("p4", String.valueOf(player2Id)));
		paramList.add(new BasicNameValuePair("p6", String.valueOf(score)));
		paramList.add(new BasicNameValuePair("p7", String.valueOf(sunkShips)));

		final StringCodec fieldCodec = new StringCodec();

		paramList.add(new BasicNameValuePair("p8", fieldCodec.getPadKey()));
		paramList.add(new BasicNameValuePair("p9", fieldCodec.encodeString(field)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("MakeFinalDraw.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Resigns a game. Unlike the draw calls it uses descriptive field names (gameID, player1ID,
	 * player2ID), and both nicknames are encoded under encryption while the numeric ids are sent
	 * as plain decimal strings.
	 */
	public String resignGame(String email, String password, int gameId, String player1Nickname, int player1Id, String player2Nickname, int player2Id, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(8, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("player1Nickname", codec.encodeString(player1Nickname)));
			paramList.add(new BasicNameValuePair("player2Nickname", codec.encodeString(player2Nickname)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("player1Nickname", player1Nickname));
			paramList.add(new BasicNameValuePair("player2Nickname", player2Nickname));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("gameID", String.valueOf(gameId)));
		paramList.add(new BasicNameValuePair("player1ID", String.valueOf(player1Id)));
		paramList.add(new BasicNameValuePair("player2ID", String.valueOf(player2Id)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("ResignGame.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Asks for country monthly win ratios for the user's country. Email and country code are
	 * encoded under encryption; forceRefresh is passed through unchanged. It goes through
	 * callStatisticsWebService rather than callWebService, a separate helper used by the ranking
	 * and ratio queries.
	 */
	public String getCountryMonthWinRatio(String email, String countryCode, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		// The statistics helper receives the same codec pads as the other helpers, so switching a
		// method between helpers does not change how its codec is paired.
		return callStatisticsWebService("GetCountryMonthWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Same fields and helper as getCountryMonthWinRatio, for the all-time country win ratio
	 * endpoint.
	 */
	public String getCountryWinRatio(String email, String countryCode, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetCountryWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Same fields and helper as the country ratio calls, for monthly country rankings.
	 */
	public String getCountryMonthRankings(String email, String countryCode, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetCountryMonthRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Asks for all-time country rankings with only email and country code; unlike its neighbours
	 * it takes no limit argument.
	 */
	public String getCountryRankings(String email, String countryCode, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetCountryRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Builds the same fields and calls the same endpoint as getCountryRankings, so the two return
	 * the same data for the same input and differ only in their signatures.
	 */
	public String getCountryRankingsByCountry(String email, String countryCode, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetCountryRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Same fields and statistics helper as the other country queries, for country scores.
	 */
	public String getCountryScores(String email, String countryCode, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("countryCode", codec.encodeString(countryCode)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("countryCode", countryCode));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetCountryScores.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Clears the new-game indicator for the given email. Only the email identifies the user; no
	 * password digest is sent, and the refresh flag is fixed to false.
	 */
	public String disableNewGameIndicator(String email, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AndroidDisableNewGameIndicator.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Asks for the friends' monthly rankings through the statistics helper, identified by email
	 * only.
	 */
	public String getFriendMonthRankings(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetFriendMonthRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Friend rankings go through callWebService, not the statistics helper, and, unlike the
	 * monthly version, send the limit to the server as "rowLimit".
	 */
	public String getFriendRankings(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		// The int limit becomes its decimal text, so a limit of 50 is sent as "50"; a negative
		// value would be sent as is, for example "-1".
		paramList.add(new BasicNameValuePair("rowLimit", String.valueOf(limit)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetFriendRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Friend win ratio through the statistics helper, identified by email only.
	 */
	public String getFriendWinRatio(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetFriendWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the friend list for an email; forceRefresh is passed through so callers can bypass
	 * whatever the helper reuses.
	 */
	public String getFriends(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetFriends.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Accepts a game invitation. The invitation id is sent as a plain string in both modes; only
	 * the email is encoded.
	 */
	public String acceptInvitation(String email, String password, String invitationId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("invitationID", invitationId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AcceptInvitation.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Mirror of acceptInvitation for rejecting: identical fields, different endpoint.
	 */
	public String rejectInvitation(String email, String password, String invitationId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("invitationID", invitationId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RejectInvitation.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Adds a friend by numeric id, which is sent as its decimal text; the caller's own email and
	 * password digest authenticate the request.
	 */
	public String addFriend(String email, String password, int friendId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("friendID", String.valueOf(friendId)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AddFriend.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Adds a friend by email instead of id, so under encryption the friend's email goes through
	 * the same codec as the caller's.
	 */
	public String addFriendWithEmail(String email, String password, String friendEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("friendEmail", codec.encodeString(friendEmail)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("friendEmail", friendEmail));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AddFriendWithEmail.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Removes a friend. The id arrives as a String here, unlike addFriend's int, and is sent plain
	 * in both modes.
	 */
	public String removeFriend(String email, String password, String friendId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("friendID", friendId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RemoveFriend.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches games and statistics for an email, always with "includeRandom" set, so callers
	 * cannot ask for the list without that flag.
	 */
	public String getGamesAndStatistics(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		// Fixed flag sent on every call to this endpoint; any change applies to all callers at
		// once.
		paramList.add(new BasicNameValuePair("includeRandom", "1"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetGamesAndStatistics.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Counts active games; it requires the password digest, unlike most read-only queries here
	 * that send only the email.
	 */
	public String getAllActiveGamesCount(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetAllActiveGamesCount.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches one game by id, identified by email only; the id is a String sent plain.
	 */
	public String getGame(String email, String gameId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("gameID", gameId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetGame.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Removes a finished game; needs the password digest as well as the game id.
	 */
	public String removeFinishedGame(String email, String password, String gameId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("gameID", gameId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RemoveFinishedGame.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the country list without identifying the user, so only the optional "edpv" and
	 * "utf8" are sent. It uses callUserCountriesWebService, a helper distinct from the others.
	 */
	public String getUserCountries(boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(1, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		// This is the only method routed through callUserCountriesWebService, so that helper's
		// behaviour applies to this endpoint alone.
		return callUserCountriesWebService("GetUserCountries.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the message count together with the required app version in one request, keyed by
	 * email.
	 */
	public String getMessageCountAndRequiredAppVersion(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AndroidGetMessageCountAndReqAppVersion.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches only the required app version; with no user identity sent, it can be called before
	 * login.
	 */
	public String getRequiredAppVersion(boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(1, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AndroidRequiredAppVersion.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches game configuration without a user; the fixed deviceType is always included so the
	 * server receives the platform value.
	 */
	public String getGameConfiguration(boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GameConfiguration.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Overload that also identifies the user by email, posting to the same endpoint; the server
	 * can tell the two apart only by whether "email" is present.
	 */
	public String getGameConfiguration(String email, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GameConfiguration.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Lists apps through callAppsWebService, the helper shared only with getRecommendedApps.
	 */
	public String getWbgApps(boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(1, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callAppsWebService("AndroidWBGApps.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the signed-in user's achievements by email, through the endpoint whose name marks it
	 * as the internal variant.
	 */
	public String getMyAchievements(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetMyAchievementsInternal.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches achievements for the given email; fields match getMyAchievements and only the
	 * endpoint differs.
	 */
	public String getUserAchievements(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetUserAchievements.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Records an achievement. The email follows the encryption flag, while the achievement text is
	 * sent as "p2" with its key as "p1".
	 */
	public String saveAchievement(String email, String password, String achievement, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));

		// The achievement is always encoded, with its own codec key
		final StringCodec achievementCodec = new StringCodec();

		// p1 must come from the same codec that encodes p2; generating the key from another
		// instance would make the pair unreadable together.
		paramList.add(new BasicNameValuePair("p1", achievementCodec.getPadKey()));
		paramList.add(new BasicNameValuePair("p2", achievementCodec.encodeString(achievement)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SaveAchievement.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches recommended apps with no user identity. Its list is created with a fixed capacity of
	 * 1 rather than through newParamList, which only affects the initial capacity.
	 */
	public String getRecommendedApps(boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>(1);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callAppsWebService("AndroidRecommendedApps.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches user statistics for the email, through callWebService with the caller's refresh
	 * flag.
	 */
	public String getUserStatistics(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetUserStatistics.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the user's world rank by email; same field set as getUserStatistics.
	 */
	public String getMyRankInWorld(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetMyRankInWorld.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Lists current opponents for the email.
	 */
	public String getMyOpponents(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetMyOpponents.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Lists past opponents for the email; same fields as getMyOpponents, different endpoint.
	 */
	public String getPreviousOpponents(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetPreviousOpponents.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches head-to-head statistics; both the caller's and the opponent's email are encoded
	 * under encryption, and refresh is fixed to false.
	 */
	public String getOpponentStats(String email, String opponentEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("opponentEmail", codec.encodeString(opponentEmail)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("opponentEmail", opponentEmail));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetOpponentStats.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Friend top scores via callWebService, forwarding the limit as "rowLimit".
	 */
	public String getTopScoresFriend(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("rowLimit", String.valueOf(limit)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetTopScoresFriend.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * World top scores; same fields as getTopScoresFriend but routed through the statistics
	 * helper.
	 */
	public String getTopScoresWorld(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("rowLimit", String.valueOf(limit)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetTopScoresWorld.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Friends' monthly win ratio through the statistics helper, email only.
	 */
	public String getFriendMonthWinRatio(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetFriendMonthWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * The user's monthly world rank through the statistics helper, email only.
	 */
	public String getMyMonthRankInWorld(String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetMyMonthRankInWorld.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * World monthly win ratio through the statistics helper, email only.
	 */
	public String getWorldMonthWinRatio(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetWorldMonthWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * World monthly rankings through the statistics helper, email only.
	 */
	public String getWorldMonthRankings(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetWorldMonthRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * World all-time win ratio through the statistics helper, email only.
	 */
	public String getWorldWinRatio(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetWorldWinRatio.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * World rankings through the statistics helper; one of the world queries that sends
	 * "rowLimit".
	 */
	public String getWorldRankings(String email, int limit, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("rowLimit", String.valueOf(limit)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callStatisticsWebService("GetWorldRankings.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Triggers a friend import for the email with refresh fixed to false; no password digest is
	 * sent.
	 */
	public String importFriends(String email, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("ImportFriends.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Searches users by name. Under encryption the search text is encoded together with the email,
	 * so the server sees only the encoded form of both.
	 */
	public String searchUser(String email, String searchName, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("searchstring", codec.encodeString(searchName)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("searchstring", searchName));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SearchUser.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Sends a chat message. Sender email, recipient email and message body are encoded under
	 * encryption; the endpoint name shows the UTF-8 variant is used.
	 */
	public String sendMessage(String email, String messageToId, String messageToEmail, String message, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("messageToEmail", codec.encodeString(messageToEmail)));
			paramList.add(new BasicNameValuePair("message", codec.encodeString(message)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("messageToEmail", messageToEmail));
			paramList.add(new BasicNameValuePair("message", message));
		}

		// The recipient id goes as plain text in both modes, alongside the possibly encoded
		// recipient email.
		paramList.add(new BasicNameValuePair("messageToID", messageToId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SendMessageUTF8.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Fetches the conversation between two users. Both emails are encoded under encryption and
	 * both ids are sent plain; no password or caller email is included.
	 */
	public String getMessages(String messageFromId, String messageFromEmail, String messageToId, String messageToEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("messageFromEmail", codec.encodeString(messageFromEmail)));
			paramList.add(new BasicNameValuePair("messageToEmail", codec.encodeString(messageToEmail)));
		} else {
			paramList.add(new BasicNameValuePair("messageFromEmail", messageFromEmail));
			paramList.add(new BasicNameValuePair("messageToEmail", messageToEmail));
		}

		paramList.add(new BasicNameValuePair("messageFromID", messageFromId));
		paramList.add(new BasicNameValuePair("messageToID", messageToId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetMessagesUTF8.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Blocks another user, identified by email, which is encoded along with the caller's email
	 * under encryption.
	 */
	public String blockUser(String email, String password, String otherUserEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("blockEmail", codec.encodeString(otherUserEmail)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("blockEmail", otherUserEmail));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("BlockUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Unblocks by id rather than email, unlike blockUser; the id is sent plain as "blockedUserID".
	 */
	public String unblockUser(String email, String password, String otherUserId, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("blockedUserID", otherUserId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UnblockUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Lists users blocked by the email's owner, with refresh fixed to false.
	 */
	public String getBlockedUsers(String email, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("GetBlockedUsers.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Sets chat on or off. The value is passed through as the caller's string, so the caller
	 * decides its exact text.
	 */
	public String setChatEnabled(String email, String chatEnabled, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("enabled", chatEnabled));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SetChatEnabled.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Sets a secondary email for the account; it is encoded under encryption just like the
	 * primary.
	 */
	public String setSecondaryEmail(String email, String password, String secondaryEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("secondaryEmail", codec.encodeString(secondaryEmail)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("secondaryEmail", secondaryEmail));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SetSecondaryEmail.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Marks the account as open for random games through UpdateUser.php; the flag is always sent
	 * as "1", so this method can only turn it on.
	 */
	public String setOpenForRandomGame(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(5, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("openForRandomGame", "1"));
		paramList.add(new BasicNameValuePair("deviceType", "2"));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("UpdateUser.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Completes a password reset with the emailed code, sent plain as "code"; no password digest
	 * is included.
	 */
	public String resetPassword(String email, String token, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("code", token));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("PasswordReset.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Starts a password reset for the email; the only identity sent is the email.
	 */
	public String requestPasswordReset(String email, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RequestPasswordReset.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Sends an invitation to another email, which is encoded under encryption like the sender's.
	 */
	public String sendInvitationWithLimit(String email, String password, String receiverEmail, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(4, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
			paramList.add(new BasicNameValuePair("receiverEmail", codec.encodeString(receiverEmail)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
			paramList.add(new BasicNameValuePair("receiverEmail", receiverEmail));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("SendInvitationWithLimit.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Records EULA acceptance for the authenticated account.
	 */
	public String acceptEula(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("AcceptEULA.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Deletes the account identified by email and password digest.
	 */
	public String removeAccount(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RemoveAccount.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Deletes the account picture; same fields as removeAccount but a different endpoint.
	 */
	public String removeAccountPicture(String email, String password, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("RemoveAccountPicture.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Uploads an account picture as a multipart body instead of form fields. The pad start and end
	 * go to postMultipartEntity so the response is handled with the same codec that produced
	 * "edpv". No "utf8" field is added here.
	 */
	public String setAccountPictureMultipart(String email, String password, byte[] pictureToUpload, boolean useEncryption) throws ServerException {
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		final StringCodec codec = new StringCodec();

		try {
			// The key is added before the email only under encryption; the following branch
			// encodes the email with that same codec.
			if (useEncryption) {
				mpEntity.addPart("edpv", new StringBody(codec.getPadKey()));
			}

			if (useEncryption) {
				mpEntity.addPart("email", new StringBody(codec.encodeString(email)));
			} else {
				mpEntity.addPart("email", new StringBody(email));
			}

			// The email doubles as the part's file name; the image bytes are sent as is, without
			// the codec.
			mpEntity.addPart("imageFile", new ByteArrayBody(pictureToUpload, email));
			mpEntity.addPart("password", new StringBody(StringCodec.md5Hex(password)));
		} catch (UnsupportedEncodingException e) {
			// StringBody can fail on the charset; as in getFrontEndServerIp, that case yields "-1"
			// instead of an exception.
			return "-1";
		}

		// postMultipartEntity owns the network work and its errors surface as ServerException.
		String response = postMultipartEntity(mpEntity, useEncryption, codec.getPadStart(), codec.getPadEnd());

		return response;
	}

	/**
	 * Uploads an account picture through its own HttpClient instead of a base-class helper, with
	 * email and password digest as multipart fields and no codec. It returns the response body on
	 * status 200 and throws ServerException otherwise.
	 */
	public String setAccountPicture(String email, String password, byte[] pictureToUpload, boolean forceRefresh) throws ServerException {
		// Built here rather than by the base class, so this upload's host is set independently of
		// the other endpoints.
		String webserviceUrl = "https://" + "utils.backend.example" + ":" + 443 + "/cgi-bin/bw/" + "SetAccountPicture.php";

		HttpEntityEnclosingRequestBase httpEntityRequest = createPostRequest(webserviceUrl);

		// The part is named after the email, so its file name is the email address.
		ByteArrayBody bab = new ByteArrayBody(pictureToUpload, email);

		try {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			reqEntity.addPart("imageFile", bab);

			reqEntity.addPart("email", new StringBody(email));
			reqEntity.addPart("password", new StringBody(StringCodec.md5Hex(password)));

			httpEntityRequest.setEntity(reqEntity);

			// 30000 ms for connecting and for each socket read, so a stalled server makes the call
			// fail after about 30 seconds rather than hang.
			BasicHttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			final SchemeRegistry schemeRegistry = new SchemeRegistry();

			// The factory is registered under the scheme name "HTTPS" on port 443, the port the
			// URL uses.
			schemeRegistry.register(new Scheme("HTTPS", sslSocketFactory, 443));

			// A single-connection manager is created per call and shut down in the finally block
			// below, so no connection outlives the call.
			final SingleClientConnManager connManager = new SingleClientConnManager(params, schemeRegistry);
			final DefaultHttpClient httpClient = new DefaultHttpClient(connManager, params);

			try {
				final HttpResponse response = httpClient.execute(httpEntityRequest);

				if (AppConstants.debugEnabled) {
					Log.d(TAG, "response: " + response);
				}

				// Only status 200 is treated as success; any other code, including other 2xx
				// values, raises ServerException.
				if (response.getStatusLine().getStatusCode() == 200) {
					final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					final StringBuilder builder = new StringBuilder();

					// readLine drops line terminators, so a body of "a\nb" comes back as "ab";
					// callers receive the response joined into one line.
					try {
						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line);
						}
					} finally {
						reader.close();
					}

					return builder.toString();
				} else {
					// The same "SERVER_BAD_CONNECTION" text is used for a bad status and for
					// transport errors, so callers cannot tell them apart by message.
					throw new ServerException("SERVER_BAD_CONNECTION");
				}
			} finally {
				// Runs on success and on every exception path, releasing the connection before the
				// result is returned or an error propagates.
				connManager.shutdown();
			}
		} catch (ClientProtocolException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}

			throw new ServerException("SERVER_BAD_CONNECTION");
		} catch (IOException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}

			throw new ServerException("SERVER_BAD_CONNECTION");
		}
	}

	/**
	 * Fetches the account picture for an email through fetchBitmap, using the usual codec pairing.
	 * It declares no ServerException, so how a failed fetch shows up depends on fetchBitmap's
	 * return value.
	 */
	public Bitmap getAccountPicture(String email, boolean useEncryption) {
		List<NameValuePair> paramList = newParamList(2, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("utf8", "1"));

		return fetchBitmap("GetAccountPicture.php", paramList, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Kept as a second name for getAccountPicture; it adds no behaviour.
	 */
	public Bitmap loadAccountPicture(String email, boolean useEncryption) {
		return getAccountPicture(email, useEncryption);
	}

	/**
	 * Reports purchase counts. The four amounts are combined by formatFourInts into one string and
	 * encoded with a separate codec, while p1 to p3 carry fixed values. Email follows the
	 * encryption flag.
	 */
	public String updatePurchases(String email, String password, int randomGameBoughtAmount, int validPurchasesAmount, int rankingScoreDeductPointCount, int rankingScoreDeductPointFactor, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(8, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("password", StringCodec.md5Hex(password)));
		// These three values are constant for every call, so they can only be changed here, for
		// all callers at once.
		paramList.add(new BasicNameValuePair("p1", "2"));
		paramList.add(new BasicNameValuePair("p2", "1"));
		paramList.add(new BasicNameValuePair("p3", "0"));

		// Purchase data is always encoded, with its own codec key
		final StringCodec pdCodec = new StringCodec();

		paramList.add(new BasicNameValuePair("p4", pdCodec.getPadKey()));
		// formatFourInts and encodeString both run on pdCodec, whose key was sent as p4 just
		// before, keeping key and payload from the same instance.
		paramList.add(new BasicNameValuePair("p5", pdCodec.encodeString(pdCodec.formatFourInts(randomGameBoughtAmount, validPurchasesAmount, rankingScoreDeductPointCount, rankingScoreDeductPointFactor))));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		// Only the main codec's pad start and end are passed, as in the other double-codec calls.
		return callWebService("UpdatePurchases.php", paramList, false, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}

	/**
	 * Asks whether chat is enabled for the given user id; the caller's email is encoded under
	 * encryption and the id is sent plain.
	 */
	public String getChatEnabled(String userId, String email, boolean forceRefresh, boolean useEncryption) throws ServerException {
		List<NameValuePair> paramList = newParamList(3, useEncryption);

		final StringCodec codec = new StringCodec();

		if (useEncryption) {
			paramList.add(new BasicNameValuePair("edpv", codec.getPadKey()));
			paramList.add(new BasicNameValuePair("email", codec.encodeString(email)));
		} else {
			paramList.add(new BasicNameValuePair("email", email));
		}

		paramList.add(new BasicNameValuePair("userID", userId));
		paramList.add(new BasicNameValuePair("utf8", "1"));

		return callWebService("ChatEnabled.php", paramList, forceRefresh, useEncryption, codec.getPadStart(), codec.getPadEnd());
	}
}
