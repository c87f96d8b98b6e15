// Stand-in for the game's server, which can't be had: a small in-memory HTTP server on 127.0.0.1
// that answers the client's POSTs to .../NAME.php in the reply formats the client parses. Every
// answer is computed from what it was sent and the state it keeps; nothing is canned.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

	// ---- settings (static fields; null/empty falls back to the system property) ----

	/** Minimum app version; null = property gameserver.minVersion, default "1.0". */
	public static String minVersion;
	/** Latest app version (first field of the version replies); null = gameserver.latestVersion, default minVersion. */
	public static String latestVersion;
	/** Address returned by AndroidFrontEndServerIP and config key android_server_ip; null = gameserver.address, default 127.0.0.1. */
	public static String serverAddress;
	/** Banned app versions, plus the comma list in property gameserver.bannedVersions. */
	public static final List<String> bannedVersions = new CopyOnWriteArrayList<>();
	/** Devices refused for guest registration (device name, device token or md5 device id), plus gameserver.refusedDevices. */
	public static final Set<String> refusedDevices = ConcurrentHashMap.newKeySet();
	/** A device may register this many guests per guestWindowMs; after that RegGuestUser answers 4. */
	public static int guestsPerDevice = 3;
	public static long guestWindowMs = 24L * 60 * 60 * 1000;
	/** Games needed to appear in the all-time / month win-ratio lists. */
	public static int minRatioGames = 100;
	public static int minRatioMonthGames = 20;
	/** Active-game limits: plain, premium, hundred-games purchase. */
	public static int gameLimit = 20, premiumGameLimit = 50, hundredGameLimit = 100;
	/** The client's resigned_from_game text: a resignation message must contain it. */
	public static String resignedText = "resigned from game";
	/** App list rows, id|name|description|url|iconImageName|text|score. */
	public static final List<String> wbgApps = new CopyOnWriteArrayList<>(Arrays.asList(
			"1|Sea Battle World|Sink the fleet of players from all over the world|https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld|seabattleworld|Sea battle|5"));
	public static final List<String> recommendedApps = new CopyOnWriteArrayList<>();
	/** App icons by the rows' iconImageName, answered by GetAccountPicture.php when no account has that e-mail. */
	public static final Map<String, byte[]> appIcons = new ConcurrentHashMap<>(Map.of("seabattleworld", icon(0xFF1E5AA8)));
	/** The ad keys of GameConfiguration.php (key|value, sent in this order): the delay screen and its tips, banner
	 * providers per rotation slot, full-screen formats per slot, and their frequencies. */
	public static final List<String> adConfiguration = new CopyOnWriteArrayList<>(Arrays.asList(
			"delay_frequency|3",
			"android_delay_tip|Premium players never wait between turns.",
			"android_delay_tip|The Store removes this delay and unlocks more games at a time.",
			"android_banner_providers_1|google:facebook:widespace",
			"android_banner_providers_2|facebook:google:widespace",
			"android_banner_providers_3|google:widespace:facebook",
			"android_banner_providers_4|widespace:google:facebook",
			"ws_mix_country_banner|SE:NO:DK",
			"banner_display_count|3",
			"banner_fetch_sec|60",
			"fullscreen_fetch_sec|60",
			"ws_country_ad_frequency|2",
			"ws_country_force_display_min|5",
			"other_country_ad_frequency|2",
			"other_country_force_display_min|5",
			"android_takeover_center_vertical|1",
			"android_ad_formats_1|google_mr:facebook_i:widespace_t",
			"android_ad_formats_2|google_mr:facebook_i:widespace_t",
			"android_ad_formats_3|google_i:facebook_i:widespace_i",
			"android_ad_formats_4|google_mr:facebook_i:widespace_t",
			"android_ad_formats_5|facebook_i:google_mr:widespace_i",
			"android_ad_formats_6|google_mr:facebook_i:widespace_t",
			"android_ad_formats_7|google_i:facebook_i:widespace_i",
			"android_ad_formats_8|google_mr:facebook_i:widespace_t",
			"android_ad_formats_9|facebook_i:google_mr:widespace_i",
			"android_ad_formats_10|google_mr:facebook_i:widespace_t"));

	private static final String[][] ACHIEVEMENTS = {
			// key, name, description, points, category
			{"FirstGame", "First game", "Finish your first game", "10", "Games"},
			{"TenGames", "Ten games", "Finish ten games", "20", "Games"},
			{"FirstWin", "First victory", "Win a game", "10", "Victories"},
			{"TenWins", "Ten victories", "Win ten games", "30", "Victories"},
			{"Rate", "I like it", "Rate the game in the App Store", "10", "Social"},
			{"InviteFriend", "Invite a friend", "Invite a friend by e-mail", "10", "Social"}};
	private static final String[] LEVEL_TITLES = {"Beginner", "Expert", "Specialist", "Professional", "Master", "God"};
	private static final int[] LEVEL_LOW = {0, 300, 1000, 2000, 5000, 10000};
	private static final int WIN_POINTS = 20;
	private static final String EMPTY_BOARD = "0".repeat(100);
	private static final Set<String> ENCODED = new TreeSet<>(Arrays.asList("email", "nickname", "countryCode",
			"newEmail", "newNickname", "secondaryEmail", "receiverEmail", "friendEmail", "blockEmail", "searchstring",
			"player1Nickname", "player2Nickname", "messageToEmail", "messageFromEmail", "message", "opponentEmail"));

	/** Password-reset codes by e-mail (no e-mail is sent; tests read them here). */
	private static final Map<String, String> RESET_CODES = new ConcurrentHashMap<>();
	/** The new plain password "mailed" after a successful PasswordReset, by e-mail. */
	private static final Map<String, String> MAILED_PASSWORDS = new ConcurrentHashMap<>();

	public static String getResetCode(String email) {
		return RESET_CODES.get(email.toLowerCase(Locale.ROOT));
	}

	public static String getMailedPassword(String email) {
		return MAILED_PASSWORDS.get(email.toLowerCase(Locale.ROOT));
	}

	// ---- state ----

	public static class User {
		public int id;
		public String email, nickname, password, country = "XX", secondaryEmail, lastNickChange;
		public String deviceToken = "0", deviceName = "", appVersion = "", osVersion = "", deviceId = "";
		public boolean guest, blocked, chatEnabled, eulaAccepted;
		public boolean removeDelay, pairStats, hundredGames, premium;
		public byte[] picture;
		public int newApp, randomRequests;
		public final Set<Integer> friends = new LinkedHashSet<>(), blockedUsers = new LinkedHashSet<>();
		public final Set<String> achievements = new LinkedHashSet<>();
	}

	public static class Game {
		public int id, p1, p2, turn = 1, status = 1, winner, resignedBy;
		public boolean placed1, placed2, hidden1, hidden2;
		/** board1: what player 1 fires at (player 2's fleet + player 1's shots); board2 the other way. */
		public String board1 = EMPTY_BOARD, board2 = EMPTY_BOARD;
		public long created, lastMove;

		public int playerNo(int userId) {
			return userId == p1 ? 1 : userId == p2 ? 2 : 0;
		}

		/** The id of the other player of a player of this game. */
		public int opponent(int userId) {
			return userId == p1 ? p2 : p1;
		}
	}

	public static class Invitation {
		public int id, from, to;
		public long time;
	}

	public static class ChatMessage {
		public int from, to;
		public String text;
		public long time;
		public boolean delivered;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Game> games = new LinkedHashMap<>();
	public final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
	public final List<ChatMessage> messages = new ArrayList<>();
	private final Map<String, List<Long>> guestRegistrations = new HashMap<>();
	private int nextUserId = 1, nextGameId = 1;
	private final Random random = new Random();

	private HttpServer http;
	private ExecutorService executor;

	// ---- start / stop ----

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Game server stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public synchronized User user(String email) {
		if (email == null)
			return null;
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	// ---- HTTP ----

	private static final class Request {
		final Map<String, String> raw = new HashMap<>();
		final Map<String, String> p = new HashMap<>();
		String edpv;
		byte[] file;

		/** Plain values: the client's StringCodec-encoded parameters decoded with the edpv pads. */
		void decode() {
			for (Map.Entry<String, String> e : raw.entrySet()) {
				String v = e.getValue();
				if (edpv != null && ENCODED.contains(e.getKey()))
					v = Codec.decode(v, edpv);
				p.put(e.getKey(), v.trim());
			}
		}

		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v;
		}

		/** A parameter always encoded with its own pad key (p8 with p7, p9 with p8, ...). */
		String keyed(String keyParam, String valueParam) {
			String key = raw.get(keyParam), v = raw.get(valueParam);
			if (v == null)
				return "";
			return Codec.isPadKey(key) ? Codec.decode(v, key) : v;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "text/plain; charset=UTF-8";
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Request r = parse(ex);
			if (name.equals("GetAccountPicture.php")) {
				r.decode();
				User u = user(r.get("email"));
				byte[] appIcon = u == null ? appIcons.get(r.get("email")) : null;
				out = appIcon != null ? appIcon : u == null || u.picture == null ? new byte[0] : u.picture;
				type = "image/jpeg";
			} else {
				String reply;
				try {
					r.decode();
					synchronized (this) {
						reply = answer(name, r);
					}
				} catch (RuntimeException e) {
					reply = "-1";
				}
				if (r.edpv != null)
					reply = Codec.encode(reply, r.edpv);
				out = reply.getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			out = "-1".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ex.getRequestURI().getRawQuery() != null)
			parseForm(ex.getRequestURI().getRawQuery(), r.raw);
		if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/"))
			parseMultipart(body, ct, r);
		else
			parseForm(new String(body, StandardCharsets.UTF_8), r.raw);
		r.edpv = Codec.isPadKey(r.raw.get("edpv")) ? r.raw.get("edpv") : null;
		return r;
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String contentType, Request r) {
		String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			byte[] part = Arrays.copyOfRange(body, start, next);
			int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (headerEnd >= 0) {
				String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
				int end = part.length;
				if (end >= 2 && part[end - 2] == '\r' && part[end - 1] == '\n')
					end -= 2;
				byte[] content = Arrays.copyOfRange(part, headerEnd + 4, Math.max(headerEnd + 4, end));
				String name = headers.replaceAll("(?is).*name=\"([^\"]*)\".*", "$1");
				if (headers.toLowerCase(Locale.ROOT).contains("filename="))
					r.file = content;
				else
					r.raw.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- endpoints ----

	private String answer(String name, Request r) {
		long now = System.currentTimeMillis();
		User me = user(r.get("email"));
		boolean authed = me != null && me.password.equals(r.get("password"));
		switch (name) {
			// A. start-up chain and guests
			case "AndroidFrontEndServerIP.php":
				return address();
			case "AndroidRequiredAppVersion.php":
				return latestVersion() + "|" + minVersion();
			case "GameConfiguration.php":
				return configuration(me);
			case "LoginWithEmailCheckBlock.php":
				return login(me, r);
			case "LoginWithNicknameCheckBlock.php":
				return login(byNickname(r.get("nickname")), r);
			case "RegGuestUser.php": {
				String deviceKey = r.get("deviceName") + "/" + r.get("deviceToken");
				if (deviceRefused(r.get("deviceName"), r.get("deviceToken"), r.get("password")))
					return "3";
				List<Long> times = guestRegistrations.computeIfAbsent(deviceKey, k -> new ArrayList<>());
				times.removeIf(t -> t < now - guestWindowMs);
				if (times.size() >= guestsPerDevice)
					return "4";
				if (r.get("password").isEmpty())
					return "0";
				times.add(now);
				User u = newUser(null, null, r.get("password"), r);
				u.guest = true;
				u.email = "guest" + u.id + "@guest.invalid";
				u.nickname = "guest" + u.id;
				return u.email + "|" + u.nickname;
			}

			// B. accounts
			case "RegUser.php": {
				String email = r.get("email").toLowerCase(Locale.ROOT), nick = r.get("nickname");
				if (!validEmail(email) || !validText(nick, 16) || r.get("password").isEmpty())
					return "-1";
				if (user(email) != null)
					return "1";
				if (nickTaken(nick, null))
					return "2";
				newUser(email, nick, r.get("password"), r);
				return "0";
			}
			case "ConvertGuestUser.php": {
				if (!authed || !me.guest)
					return "-1";
				if (deviceRefused(me.deviceName, me.deviceToken, me.deviceId))
					return "3";
				String email = r.get("newEmail").toLowerCase(Locale.ROOT), nick = r.get("newNickname");
				if (!validEmail(email) || r.get("newPassword").isEmpty())
					return "-1";
				if (user(email) != null)
					return "1";
				if (!nick.isEmpty() && (!validText(nick, 16) || nickTaken(nick, me)))
					return "2";
				me.email = email;
				me.password = r.get("newPassword");
				if (!nick.isEmpty())
					me.nickname = nick;
				me.guest = false;
				return "0";
			}
			case "UpdateUser.php":
				return updateUser(me, authed, r);
			case "UpdateNick.php": {
				if (!authed)
					return "0";
				String nick = r.get("nickname");
				if (!validText(nick, 16))
					return "-1";
				if (nickTaken(nick, me))
					return "2";
				me.nickname = nick;
				me.lastNickChange = time(now);
				return "1";
			}
			case "SetSecondaryEmail.php": {
				if (!authed)
					return "0";
				String second = r.get("secondaryEmail").toLowerCase(Locale.ROOT);
				if (!validEmail(second))
					return "-1";
				for (User u : users.values())
					if (u != me && (u.email.equals(second) || second.equals(u.secondaryEmail)))
						return "2";
				me.secondaryEmail = second;
				return "1";
			}
			case "RequestPasswordReset.php": {
				if (me == null)
					return "0";
				RESET_CODES.put(me.email, String.format("%06d", random.nextInt(1000000)));
				return "1";
			}
			case "PasswordReset.php": {
				String code = me == null ? null : RESET_CODES.get(me.email);
				if (code == null || !code.equals(r.get("code")))
					return "3";
				RESET_CODES.remove(me.email);
				// 8 random letters and digits, a password that the app's own rules accept.
				StringBuilder plain = new StringBuilder();
				for (int i = 0; i < 8; i++)
					plain.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
				me.password = Codec.md5Hex(plain.toString());
				MAILED_PASSWORDS.put(me.email, plain.toString());
				return "1";
			}
			case "RemoveAccount.php": {
				if (!authed)
					return "0";
				removeUser(me);
				return "1";
			}
			case "SetAccountPicture.php": {
				if (!authed || r.file == null || r.file.length == 0)
					return "0";
				me.picture = r.file;
				return "1";
			}
			case "RemoveAccountPicture.php": {
				if (!authed)
					return "0";
				me.picture = null;
				return "1";
			}
			case "GetAllActiveGamesCount.php":
				return authed ? "bw|" + activeGames(me) : "0";
			case "AcceptEULA.php": {
				if (!authed)
					return "0";
				me.eulaAccepted = true;
				return "1";
			}
			case "UpdatePurchases.php": {
				if (!authed)
					return "0";
				String[] f = r.keyed("p4", "p5").split("_");
				if (f.length != 4)
					return "-1";
				me.removeDelay |= f[0].equals("1");
				me.pairStats |= f[1].equals("1");
				me.hundredGames |= f[2].equals("1");
				me.premium |= f[3].equals("1");
				return "1";
			}

			// C. lobby and social
			case "GetGamesAndStatistics.php":
				return me == null ? "0" : gameList(me);
			case "SendInvitationWithLimit.php": {
				if (!authed)
					return "0";
				User to = user(r.get("receiverEmail"));
				if (to == null || to == me || to.blocked || to.blockedUsers.contains(me.id) || me.blockedUsers.contains(to.id))
					return "2";
				if (activeGames(me) >= limit(me))
					return "4";
				for (Invitation i : invitations.values())
					if (i.from == me.id && i.to == to.id)
						return "1";
				Invitation i = new Invitation();
				i.id = nextGameId++;
				i.from = me.id;
				i.to = to.id;
				i.time = now;
				invitations.put(i.id, i);
				return "1";
			}
			case "AcceptInvitation.php": {
				Invitation i = authed ? invitations.get(toInt(r.get("invitationID"))) : null;
				if (i == null || i.to != me.id || !users.containsKey(i.from))
					return "0";
				invitations.remove(i.id);
				newGame(i.from, me.id, i.id);
				return "1";
			}
			case "RejectInvitation.php": {
				Invitation i = authed ? invitations.get(toInt(r.get("invitationID"))) : null;
				if (i == null || (i.to != me.id && i.from != me.id))
					return "0";
				invitations.remove(i.id);
				return "1";
			}
			case "GetFriends.php":
				return me == null ? "" : playerRows(me.friends);
			case "ImportFriends.php": {
				if (me == null)
					return "";
				for (Game g : games.values())
					if (g.playerNo(me.id) > 0 && !me.blockedUsers.contains(g.opponent(me.id)))
						me.friends.add(g.opponent(me.id));
				return playerRows(me.friends);
			}
			case "AddFriend.php": {
				if (!authed)
					return "0";
				User f = users.get(toInt(r.get("friendID")));
				if (f == null || f == me)
					return "";
				me.friends.add(f.id);
				return "1";
			}
			case "AddFriendWithEmail.php": {
				if (!authed)
					return "0";
				User f = user(r.get("friendEmail"));
				if (f == null)
					return "";
				if (f == me)
					return "2";
				if (!me.friends.add(f.id))
					return "10001";
				return "1";
			}
			case "RemoveFriend.php": {
				if (!authed)
					return "0";
				me.friends.remove(toInt(r.get("friendID")));
				return "1";
			}
			case "SearchUser.php": {
				String s = r.get("searchstring").replace(" ", "").toLowerCase(Locale.ROOT);
				if (s.isEmpty())
					return "";
				List<Integer> found = new ArrayList<>();
				for (User u : users.values())
					if (s.contains("@") ? u.email.equals(s) : u.nickname.toLowerCase(Locale.ROOT).contains(s))
						found.add(u.id);
				return playerRows(found.subList(0, Math.min(50, found.size())));
			}
			case "BlockUser.php": {
				if (!authed)
					return "0";
				User b = user(r.get("blockEmail"));
				if (b == null)
					return "3";
				for (Game g : games.values())
					if (g.status == 1 && g.playerNo(me.id) > 0 && g.playerNo(b.id) > 0)
						return "4";
				if (!me.blockedUsers.add(b.id))
					return "2";
				me.friends.remove(b.id);
				invitations.values().removeIf(i -> (i.from == me.id && i.to == b.id) || (i.from == b.id && i.to == me.id));
				return "1";
			}
			case "UnblockUser.php": {
				if (!authed)
					return "0";
				me.blockedUsers.remove(toInt(r.get("blockedUserID")));
				return "1";
			}
			case "GetBlockedUsers.php":
				return me == null ? "" : playerRows(me.blockedUsers);
			case "GetPreviousOpponents.php": {
				if (me == null)
					return "";
				List<Game> recent = new ArrayList<>();
				for (Game g : games.values())
					if (g.playerNo(me.id) > 0 && g.lastMove > now - 30L * 24 * 60 * 60 * 1000)
						recent.add(g);
				recent.sort(Comparator.comparingLong((Game g) -> g.lastMove).reversed());
				Set<Integer> ids = new LinkedHashSet<>();
				for (Game g : recent)
					ids.add(g.opponent(me.id));
				return playerRows(ids);
			}
			case "AndroidGetMessageCountAndReqAppVersion.php": {
				StringBuilder sb = new StringBuilder();
				if (me != null) {
					Map<Integer, Integer> unread = new LinkedHashMap<>();
					for (ChatMessage m : messages)
						if (m.to == me.id && !m.delivered)
							unread.merge(m.from, 1, Integer::sum);
					for (Map.Entry<Integer, Integer> e : unread.entrySet())
						if (users.containsKey(e.getKey()))
							sb.append("MESSAGE|").append(users.get(e.getKey()).email).append('|').append(e.getValue()).append('\n');
				}
				return sb.append("VERSION|").append(latestVersion()).append('|').append(minVersion()).toString();
			}

			// D. the game
			case "GetGame.php": {
				Game g = games.get(toInt(r.get("gameID")));
				return g == null || me == null || g.playerNo(me.id) == 0 ? "0" : record(g);
			}
			case "SaveFleetPosition.php": {
				Game g = authed ? games.get(toInt(r.get("p1"))) : null;
				int n = g == null ? 0 : g.playerNo(me.id);
				if (n == 0 || g.status != 1)
					return "2";
				String fleet = r.keyed("p7", "p8");
				if ((n == 1 ? g.placed1 : g.placed2) || !validFleet(fleet))
					return "0";
				if (n == 1) {
					g.board2 = fleet;
					g.placed1 = true;
				} else {
					g.board1 = fleet;
					g.placed2 = true;
				}
				g.turn = (n == 1 ? g.placed2 : g.placed1) ? 1 : 3 - n;
				g.lastMove = now;
				return "1";
			}
			case "MakeDraw.php":
			case "MakeFinalDraw.php": {
				Game g = authed ? games.get(toInt(r.get("p1"))) : null;
				int n = g == null ? 0 : g.playerNo(me.id);
				if (n == 0 || g.status != 1 || g.turn != n || !g.placed1 || !g.placed2)
					return "2";
				String board = r.keyed("p8", "p9");
				if (!validShots(n == 1 ? g.board1 : g.board2, board))
					return "0";
				if (n == 1)
					g.board1 = board;
				else
					g.board2 = board;
				g.lastMove = now;
				if (board.matches("[^1-5]*")) {
					g.status = 2;
					g.winner = n;
				} else {
					g.turn = 3 - n;
				}
				return record(g);
			}
			case "ResignGame.php": {
				Game g = authed ? games.get(toInt(r.get("gameID"))) : null;
				int n = g == null ? 0 : g.playerNo(me.id);
				if (n == 0 || g.status != 1)
					return "2";
				g.status = 2;
				g.winner = 3 - n;
				g.resignedBy = n;
				g.lastMove = now;
				return "1";
			}
			case "RemoveFinishedGame.php": {
				Game g = authed ? games.get(toInt(r.get("gameID"))) : null;
				int n = g == null ? 0 : g.playerNo(me.id);
				if (n == 0 || g.status != 2)
					return "0";
				if (n == 1)
					g.hidden1 = true;
				else
					g.hidden2 = true;
				return "1";
			}

			// E. chat
			case "ChatEnabled.php":
				return me != null && me.chatEnabled ? "1" : "0";
			case "SetChatEnabled.php": {
				if (me == null)
					return "0";
				me.chatEnabled = !r.get("enabled").equals("0");
				return "1";
			}
			case "SendMessageUTF8.php": {
				User to = user(r.get("messageToEmail"));
				String text = r.get("message");
				if (me == null || to == null || !to.chatEnabled || to.blockedUsers.contains(me.id) || !validText(text, 160))
					return "0";
				ChatMessage m = new ChatMessage();
				m.from = me.id;
				m.to = to.id;
				m.text = text;
				m.time = now;
				messages.add(m);
				return "1";
			}
			case "GetMessagesUTF8.php": {
				User from = user(r.get("messageFromEmail")), to = user(r.get("messageToEmail"));
				if (from == null || to == null)
					return "";
				StringBuilder sb = new StringBuilder();
				for (ChatMessage m : messages)
					if (m.from == from.id && m.to == to.id && !m.delivered) {
						m.delivered = true;
						sb.append(from.email).append('|').append(from.nickname).append('|').append(to.email).append('|')
								.append(to.nickname).append('|').append(time(m.time)).append('|').append(m.text).append('\n');
					}
				return sb.toString().trim();
			}

			// E. statistics, rankings, achievements
			case "GetUserStatistics.php":
				return me == null ? "0" : userRecord(me);
			case "GetFriendRankings.php":
				return scoreRows(circle(me), false, false, toInt(r.get("rowLimit")));
			case "GetFriendMonthRankings.php":
				return scoreRows(circle(me), true, false, toInt(r.get("rowLimit")));
			case "GetWorldRankings.php":
				return scoreRows(users.values(), false, false, toInt(r.get("rowLimit")));
			case "GetWorldMonthRankings.php":
				return scoreRows(users.values(), true, false, toInt(r.get("rowLimit")));
			case "GetCountryRankings.php":
				return scoreRows(country(r.get("countryCode")), false, false, toInt(r.get("rowLimit")));
			case "GetCountryMonthRankings.php":
				return scoreRows(country(r.get("countryCode")), true, false, toInt(r.get("rowLimit")));
			case "GetTopScoresWorld.php":
				return scoreRows(users.values(), false, true, toInt(r.get("rowLimit")));
			case "GetTopScoresFriend.php":
				return scoreRows(circle(me), false, true, toInt(r.get("rowLimit")));
			case "GetCountryScores.php":
				return scoreRows(country(r.get("countryCode")), false, true, toInt(r.get("rowLimit")));
			case "GetMyRankInWorld.php":
				return me == null ? "" : playerRow(me, stats(me, false).points);
			case "GetMyMonthRankInWorld.php":
				return me == null ? "" : playerRow(me, stats(me, true).points);
			case "GetFriendWinRatio.php":
				return ratioRows(circle(me), false, toInt(r.get("rowLimit")));
			case "GetFriendMonthWinRatio.php":
				return ratioRows(circle(me), true, toInt(r.get("rowLimit")));
			case "GetWorldWinRatio.php":
				return ratioRows(users.values(), false, toInt(r.get("rowLimit")));
			case "GetWorldMonthWinRatio.php":
				return ratioRows(users.values(), true, toInt(r.get("rowLimit")));
			case "GetCountryWinRatio.php":
				return ratioRows(country(r.get("countryCode")), false, toInt(r.get("rowLimit")));
			case "GetCountryMonthWinRatio.php":
				return ratioRows(country(r.get("countryCode")), true, toInt(r.get("rowLimit")));
			case "GetUserCountries.php": {
				Set<String> codes = new TreeSet<>();
				for (User u : users.values())
					codes.add(u.country);
				return String.join("\n", codes);
			}
			case "GetOpponentStats.php": {
				User o = user(r.get("opponentEmail"));
				if (me == null || o == null)
					return "";
				// one line per calendar year with finished games between the two, newest first
				TreeSet<String> years = new TreeSet<>(Comparator.reverseOrder());
				for (Game g : games.values())
					if (g.status == 2 && g.playerNo(me.id) > 0 && g.opponent(me.id) == o.id)
						years.add(time(g.lastMove).substring(0, 4));
				List<String> rows = new ArrayList<>();
				for (String year : years)
					rows.add(opponentRow(o, pairStats(me, o, year)));
				return String.join("\n", rows);
			}
			case "GetMyOpponents.php": {
				// the country codes of the player's opponents in finished games, '|'-separated
				if (me == null)
					return "";
				Set<String> codes = new LinkedHashSet<>();
				for (Game g : games.values())
					if (g.status == 2 && g.playerNo(me.id) > 0 && users.containsKey(g.opponent(me.id)))
						codes.add(users.get(g.opponent(me.id)).country);
				return String.join("|", codes);
			}
			case "GetMyAchievementsInternal.php":
				return me == null ? "" : String.join("|", earned(me));
			case "GetUserAchievements.php": {
				if (me == null)
					return "";
				Set<String> earned = earned(me);
				StringBuilder sb = new StringBuilder();
				for (String[] a : ACHIEVEMENTS)
					sb.append(a[1]).append('|').append(a[2]).append('|').append(a[3]).append('|').append(a[4]).append('|')
							.append(earned.contains(a[0]) ? "1" : "0").append('\n');
				return sb.toString().trim();
			}
			case "SaveAchievement.php": {
				if (!authed)
					return "0";
				String key = r.keyed("p1", "p2");
				for (String[] a : ACHIEVEMENTS)
					if (a[0].equals(key))
						me.achievements.add(key);
				return "1";
			}

			// E. apps
			case "AndroidWBGApps.php":
				return String.join("\n", wbgApps);
			case "AndroidRecommendedApps.php":
				return String.join("\n", recommendedApps);
			case "AndroidDisableNewGameIndicator.php": {
				if (me == null)
					return "0";
				me.newApp = 0;
				return "1";
			}
			default:
				return "-1";
		}
	}

	// ---- accounts ----

	/** Unknown user or wrong password: "1", which the wrappers pass on (RootActivity then shows the root menu). */
	private String login(User u, Request r) {
		if (u == null || !u.password.equals(r.get("password")))
			return "1";
		if (u.blocked)
			return "2";
		return u.email + "|" + u.nickname;
	}

	private User byNickname(String nick) {
		for (User u : users.values())
			if (u.nickname.equalsIgnoreCase(nick))
				return u;
		return null;
	}

	private boolean nickTaken(String nick, User self) {
		User u = byNickname(nick);
		return (u != null && u != self) || nick.toLowerCase(Locale.ROOT).startsWith("guest");
	}

	private User newUser(String email, String nick, String password, Request r) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		u.nickname = nick;
		u.password = password;
		u.deviceId = password;
		updateDevice(u, r);
		users.put(u.id, u);
		return u;
	}

	private static void updateDevice(User u, Request r) {
		if (!r.get("countryCode").isEmpty())
			u.country = r.get("countryCode").toUpperCase(Locale.ROOT);
		if (!r.get("deviceToken").isEmpty())
			u.deviceToken = r.get("deviceToken");
		if (!r.get("appVersion").isEmpty())
			u.appVersion = r.get("appVersion");
		if (!r.get("osVersion").isEmpty())
			u.osVersion = r.get("osVersion");
		if (!r.get("deviceName").isEmpty())
			u.deviceName = r.get("deviceName");
	}

	private String updateUser(User me, boolean authed, Request r) {
		if (!authed)
			return "0";
		if (r.p.containsKey("newPassword")) {
			if (r.get("newPassword").isEmpty())
				return "0";
			me.password = r.get("newPassword");
			updateDevice(me, r);
			return "1";
		}
		if (r.get("openForRandomGame").equals("1")) {
			for (User o : users.values())
				if (o != me && o.randomRequests > 0 && !o.blocked && !o.blockedUsers.contains(me.id) && !me.blockedUsers.contains(o.id)) {
					o.randomRequests--;
					newGame(o.id, me.id, nextGameId++);
					return "1";
				}
			me.randomRequests++;
			return "1";
		}
		updateDevice(me, r);
		return "1";
	}

	private boolean deviceRefused(String deviceName, String deviceToken, String deviceId) {
		Set<String> refused = new LinkedHashSet<>(refusedDevices);
		refused.addAll(listProperty("gameserver.refusedDevices"));
		return refused.contains(deviceName) || (!deviceToken.equals("0") && refused.contains(deviceToken)) || refused.contains(deviceId);
	}

	private void removeUser(User u) {
		users.remove(u.id);
		games.values().removeIf(g -> g.playerNo(u.id) > 0);
		invitations.values().removeIf(i -> i.from == u.id || i.to == u.id);
		messages.removeIf(m -> m.from == u.id || m.to == u.id);
		for (User o : users.values()) {
			o.friends.remove(u.id);
			o.blockedUsers.remove(u.id);
		}
	}

	private String configuration(User u) {
		List<String> c = new ArrayList<>();
		c.add("enable_encryption|1");
		c.add("android_server_ip|" + address());
		c.add("blocked|" + (u != null && u.blocked ? 1 : 0));
		for (String v : bannedVersions())
			c.add("android_banned_version|" + v);
		if (u != null) {
			c.add("eula_accepted|" + (u.eulaAccepted ? 1 : 0));
			c.add("chat_enabled|" + (u.chatEnabled ? 1 : 0));
			c.add("secondary_email|" + (u.secondaryEmail == null ? "NULL" : u.secondaryEmail));
			c.add("android_removedelay|" + (u.removeDelay ? 1 : 0));
			c.add("android_pairstats|" + (u.pairStats ? 1 : 0));
			c.add("android_hundredgames|" + (u.hundredGames ? 1 : 0));
			c.add("android_premium|" + (u.premium ? 1 : 0));
			c.add("android_new_app|" + u.newApp);
			c.add("latest_nick_change_utc|" + (u.lastNickChange == null ? "NULL" : u.lastNickChange));
		}
		c.add("nick_change_days|1");
		c.add("config_refresh_min|60");
		c.add("account_verification_min|15");
		c.add("ranking_refresh_min|5");
		c.add("previous_opponent_days|30");
		c.add("allow_http|0");
		c.add("android_transition_sec|2.0");
		c.addAll(adConfiguration);
		for (int i = 0; i < 6; i++) {
			c.add("l" + (i + 1) + "|" + LEVEL_TITLES[i]);
			c.add("l" + (i + 1) + "_low|" + LEVEL_LOW[i]);
		}
		return String.join(";", c);
	}

	// ---- games ----

	private Game newGame(int p1, int p2, int id) {
		Game g = new Game();
		g.id = id;
		g.p1 = p1;
		g.p2 = p2;
		g.created = g.lastMove = System.currentTimeMillis();
		games.put(g.id, g);
		return g;
	}

	private int activeGames(User u) {
		int n = 0;
		for (Game g : games.values())
			if (g.status == 1 && g.playerNo(u.id) > 0)
				n++;
		return n;
	}

	private int limit(User u) {
		return u.hundredGames ? hundredGameLimit : u.premium ? premiumGameLimit : gameLimit;
	}

	/** A 64x64 PNG of one colour, the stand-in's app icon. */
	private static byte[] icon(int argb) {
		try {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setRGB(x, y, argb);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hits player n made. */
	private static int hits(Game g, int n) {
		return (n == 1 ? g.board1 : g.board2).replaceAll("[^ABSDP]", "").length();
	}

	private String record(Game g) {
		int a = 1 + random.nextInt(3), b = 1 + random.nextInt(3);
		User u1 = users.get(g.p1), u2 = users.get(g.p2);
		return String.join("|", "" + a + b + g.id, "" + u1.id, u1.nickname, u1.email, title(u1), "" + u2.id,
				u2.nickname, u2.email, title(u2), "" + g.turn, "" + g.winner, "" + g.status, "", time(g.lastMove),
				g.placed1 ? "Y" : "N", g.placed2 ? "Y" : "N", Codec.encode(g.board1, a, b), Codec.encode(g.board2, a, b),
				"", message(g));
	}

	private String message(Game g) {
		if (g.status == 2) {
			if (g.resignedBy > 0)
				return users.get(g.resignedBy == 1 ? g.p1 : g.p2).nickname + ": " + resignedText;
			return users.get(g.winner == 1 ? g.p1 : g.p2).nickname + " won " + hits(g, g.winner) + "-" + hits(g, 3 - g.winner);
		}
		User t = users.get(g.turn == 1 ? g.p1 : g.p2);
		return (g.turn == 1 ? g.placed1 : g.placed2) ? t.nickname + "'s turn" : t.nickname + " is placing the fleet";
	}

	private String gameList(User me) {
		List<String> rows = new ArrayList<>();
		for (Game g : games.values()) {
			int n = g.playerNo(me.id);
			if (n == 0 || (n == 1 ? g.hidden1 : g.hidden2))
				continue;
			User opp = users.get(g.opponent(me.id));
			String status;
			User first = me;
			if (g.status == 1) {
				first = g.turn == n ? me : opp;
				status = g.turn != n ? "Their turn" : (n == 1 ? g.placed1 : g.placed2) ? "Your turn" : "Place your fleet";
			} else if (g.resignedBy > 0) {
				status = g.resignedBy == n ? "You resigned" : opp.nickname + " resigned";
			} else {
				status = (g.winner == n ? "You won " : "You lost ") + hits(g, n) + "-" + hits(g, 3 - n);
			}
			rows.add("GAME|" + entry(g.id, g.status, first, opp, g.lastMove, status));
		}
		for (Invitation i : invitations.values()) {
			if (i.to == me.id && users.containsKey(i.from))
				rows.add("GAME|" + entry(i.id, 99, users.get(i.from), users.get(i.from), i.time, "Invitation"));
			if (i.from == me.id && users.containsKey(i.to))
				rows.add("SENT|" + entry(i.id, 99, users.get(i.to), users.get(i.to), i.time, "Invitation sent"));
		}
		rows.add("STAT|" + userRecord(me));
		if (me.randomRequests > 0)
			rows.add("RAND" + "|1".repeat(me.randomRequests));
		return String.join("\n", rows);
	}

	private String entry(int id, int status, User first, User opp, long time, String statusLine) {
		return String.join("|", "" + id, "" + status, first.nickname, first.email, opp.nickname, opp.email, time(time),
				statusLine, "", title(opp), "1");
	}

	private static boolean validFleet(String f) {
		if (f.length() != 100 || !f.matches("[0-5]*"))
			return false;
		int[] sizes = {0, 2, 3, 3, 4, 5};
		for (char c = '1'; c <= '5'; c++) {
			List<Integer> cells = new ArrayList<>();
			for (int i = 0; i < 100; i++)
				if (f.charAt(i) == c)
					cells.add(i);
			if (cells.size() != sizes[c - '0'])
				return false;
			int first = cells.get(0), last = cells.get(cells.size() - 1);
			boolean row = first / 10 == last / 10 && last - first == cells.size() - 1;
			boolean col = first % 10 == last % 10 && last - first == 10 * (cells.size() - 1);
			if (!row && !col)
				return false;
		}
		return true;
	}

	/** The new board only adds shots to the old one: 0 to '-' (at most 3 misses), ship digit to its hit letter. */
	private static boolean validShots(String before, String after) {
		if (after.length() != 100)
			return false;
		int misses = 0;
		for (int i = 0; i < 100; i++) {
			char o = before.charAt(i), n = after.charAt(i);
			int k = "54321".indexOf(o);
			if (o == n || (k >= 0 && n == "ABSDP".charAt(k)))
				continue;
			if (o == '0' && n == '-' && ++misses <= 3)
				continue;
			return false;
		}
		return true;
	}

	// ---- statistics ----

	private static final class Stats {
		int won, lost, ties, played, points, best;
	}

	private Stats stats(User u, boolean month) {
		Stats s = new Stats();
		String thisMonth = time(System.currentTimeMillis()).substring(0, 7);
		for (Game g : games.values()) {
			int n = g.playerNo(u.id);
			if (n == 0 || g.status != 2 || (month && !time(g.lastMove).startsWith(thisMonth)))
				continue;
			s.played++;
			if (g.winner == n)
				s.won++;
			else if (g.winner == 0)
				s.ties++;
			else
				s.lost++;
			int p = hits(g, n) + (g.winner == n ? WIN_POINTS : 0);
			s.points += p;
			s.best = Math.max(s.best, p);
		}
		return s;
	}

	private static int level(int points) {
		int level = 1;
		while (level < 6 && points >= LEVEL_LOW[level])
			level++;
		return level;
	}

	private String title(User u) {
		return LEVEL_TITLES[level(stats(u, false).points) - 1];
	}

	/** id|won|lost|ties|played|points|level|title|worldRank|country */
	private String userRecord(User u) {
		Stats s = stats(u, false);
		int rank = 1;
		for (User o : users.values())
			if (o != u && stats(o, false).points > s.points)
				rank++;
		return String.join("|", "" + u.id, "" + s.won, "" + s.lost, "" + s.ties, "" + s.played, "" + s.points,
				"" + level(s.points), LEVEL_TITLES[level(s.points) - 1], "" + rank, u.country);
	}

	/** playerId|nickname|email|countryCode|level (the level slot carries the points in ranking lists). */
	private String playerRow(User u, int level) {
		return u.id + "|" + u.nickname + "|" + u.email + "|" + u.country + "|" + level;
	}

	private String playerRows(Iterable<Integer> ids) {
		List<String> rows = new ArrayList<>();
		for (int id : ids)
			if (users.containsKey(id))
				rows.add(playerRow(users.get(id), level(stats(users.get(id), false).points)));
		return String.join("\n", rows);
	}

	private List<User> circle(User me) {
		List<User> list = new ArrayList<>();
		if (me != null) {
			list.add(me);
			for (int id : me.friends)
				if (users.containsKey(id))
					list.add(users.get(id));
		}
		return list;
	}

	private List<User> country(String code) {
		List<User> list = new ArrayList<>();
		for (User u : users.values())
			if (u.country.equalsIgnoreCase(code))
				list.add(u);
		return list;
	}

	private String scoreRows(Iterable<User> who, boolean month, boolean best, int limit) {
		List<Object[]> list = new ArrayList<>();
		for (User u : who) {
			Stats s = stats(u, month);
			if (s.played > 0)
				list.add(new Object[] {u, best ? s.best : s.points});
		}
		list.sort((x, y) -> (Integer) y[1] - (Integer) x[1]);
		List<String> rows = new ArrayList<>();
		for (Object[] o : list.subList(0, Math.min(limit > 0 ? limit : 50, list.size())))
			rows.add(playerRow((User) o[0], (Integer) o[1]));
		return String.join("\n", rows);
	}

	/** nickname|winRatioPercent|title|playedGames|email */
	private String ratioRows(Iterable<User> who, boolean month, int limit) {
		List<Object[]> list = new ArrayList<>();
		for (User u : who) {
			Stats s = stats(u, month);
			if (s.played > 0 && s.played >= (month ? minRatioMonthGames : minRatioGames))
				list.add(new Object[] {u, 100f * s.won / s.played, s.played});
		}
		list.sort((x, y) -> Float.compare((Float) y[1], (Float) x[1]));
		List<String> rows = new ArrayList<>();
		for (Object[] o : list.subList(0, Math.min(limit > 0 ? limit : 50, list.size()))) {
			User u = (User) o[0];
			rows.add(u.nickname + "|" + String.format(Locale.ROOT, "%.1f", (Float) o[1]) + "|" + title(u) + "|" + o[2] + "|" + u.email);
		}
		return String.join("\n", rows);
	}

	/** Games me won, lost and tied against o that finished in the given year. */
	private int[] pairStats(User me, User o, String year) {
		int[] wlt = new int[3];
		for (Game g : games.values()) {
			int n = g.playerNo(me.id);
			if (n > 0 && g.status == 2 && g.opponent(me.id) == o.id && time(g.lastMove).startsWith(year))
				wlt[g.winner == n ? 0 : g.winner == 0 ? 2 : 1]++;
		}
		return wlt;
	}

	/** countryCode|won|lost|tied (won/lost/tied seen from the asking player). */
	private static String opponentRow(User o, int[] wlt) {
		return o.country + "|" + wlt[0] + "|" + wlt[1] + "|" + wlt[2];
	}

	private Set<String> earned(User u) {
		Stats s = stats(u, false);
		Set<String> keys = new LinkedHashSet<>();
		if (s.played >= 1)
			keys.add("FirstGame");
		if (s.played >= 10)
			keys.add("TenGames");
		if (s.won >= 1)
			keys.add("FirstWin");
		if (s.won >= 10)
			keys.add("TenWins");
		keys.addAll(u.achievements);
		return keys;
	}

	// ---- helpers ----

	private static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean validEmail(String e) {
		return e.matches("[^@|;\\s]+@[^@|;\\s]+\\.[^@|;\\s]+");
	}

	private static boolean validText(String s, int max) {
		return !s.isEmpty() && s.length() <= max && !s.matches("(?s).*[|\\\\\\n\\r].*");
	}

	private static String minVersion() {
		return minVersion != null ? minVersion : System.getProperty("gameserver.minVersion", "1.0");
	}

	private static String latestVersion() {
		return latestVersion != null ? latestVersion : System.getProperty("gameserver.latestVersion", minVersion());
	}

	private static String address() {
		return serverAddress != null ? serverAddress : System.getProperty("gameserver.address", "127.0.0.1");
	}

	private static List<String> bannedVersions() {
		List<String> list = new ArrayList<>(bannedVersions);
		list.addAll(listProperty("gameserver.bannedVersions"));
		return list;
	}

	private static List<String> listProperty(String name) {
		List<String> list = new ArrayList<>();
		for (String s : System.getProperty(name, "").split(","))
			if (!s.trim().isEmpty())
				list.add(s.trim());
		return list;
	}

}
