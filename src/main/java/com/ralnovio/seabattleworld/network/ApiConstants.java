/*
 * Collects the fixed values the network code uses to reach the servers and shape requests: host
 * names and ports, package-visible credentials, numbers spelled as strings, URL base paths and
 * query syntax, request parameter names, failure markers, HTTP header, charset and timeout
 * settings, and server script names. The class is final and has only static fields, so it holds no
 * state and needs no instance. Each field is a compile-time constant, so the compiler copies its
 * value into every class that uses it, and changing one means rebuilding those classes. A request
 * path can be built by joining a base path with a script name, e.g. BASE_PATH + GET_GAME_PHP gives
 * "/wbg-bin/GetGame.php".
 */
package com.ralnovio.seabattleworld.network;

/**
 * Application-wide network constants (hosts, ports, parameter names,
 * response keys, endpoint paths).
 */
public final class ApiConstants {

	// Hosts and ports
	protected static final String FRONT_END_HOST = "fe.backend.example";
	/**
	 * Hosts are bare names with no scheme or port, so the port has to come from the constants
	 * below. Protected in a final class means visible to this package only, since no subclass can
	 * exist.
	 */
	protected static final String UTILS_HOST = "utils.backend.example";
	public static final int HTTP_PORT = 80;
	/**
	 * 80 and 443 are the standard ports for HTTP and HTTPS.
	 */
	public static final int HTTPS_PORT = 443;
	/**
	 * Defined from HTTP_PORT, so it is also 80 and follows any change to HTTP_PORT.
	 */
	public static final int HTTP_PORT_2 = HTTP_PORT;
	
	// App keys + secrets
	protected static final String APP_KEY_F = "YOUR_APP_KEY_1";
	/**
	 * The suffix order differs from the value order: APP_KEY_L holds the third value and APP_KEY_I
	 * the second, so pick keys by name, not by position.
	 */
	protected static final String APP_KEY_L = "YOUR_APP_KEY_3";
	protected static final String APP_KEY_I = "YOUR_APP_KEY_2";

	/**
	 * Like the keys above, these are protected and therefore readable only from this package.
	 */
	protected static final String SCRAMBLED_SECRET_G = "YOUR_APP_SECRET_1";
	protected static final String SCRAMBLED_SECRET_J = "YOUR_APP_SECRET_2";
	protected static final String SCRAMBLED_SECRET_M = "YOUR_APP_SECRET_3";

	// App codes
	public static final String APP_CODE_10001 = "10001";
	
	// Value substitutions
	public static final String VALUE_ZERO_P1 = "0";
	/**
	 * Several constants share each value but are separate fields, so changing one leaves the
	 * others as they are.
	 */
	public static final String VALUE_ZERO_P2 = "0";
	public static final String VALUE_ZERO_B2 = "0";
	public static final String VALUE_ONE_O0 = "1";

 	public static final String VALUE_ONE_S2 = "1";
	public static final String VALUE_ONE_W1 = "1";
	public static final String VALUE_ONE_L2 = "1";
	public static final String VALUE_ONE_G2 = "1";
	public static final String VALUE_ONE_G2B = "1";
	public static final String VALUE_ONE_C2 = "1";
	/**
	 * All these values are strings rather than numbers, so they can be placed directly into
	 * request parameters without conversion.
	 */
	public static final String VALUE_MINUS_ONE = "-1";
	
	/**
	 * Ten separate names map to "2" in this group.
	 */
	public static final String VALUE_TWO_O1 = "2";	
	public static final String VALUE_TWO_Q2 = "2";
	public static final String VALUE_TWO_Q1 = "2";
	public static final String VALUE_TWO_U1 = "2";
	public static final String VALUE_TWO_Y1 = "2";
	public static final String VALUE_TWO_K2 = "2";
	public static final String VALUE_TWO_M2 = "2";
	public static final String VALUE_TWO_I2 = "2";
	public static final String VALUE_TWO_H2 = "2";
	public static final String VALUE_TWO_D2 = "2";

	public static final String VALUE_THREE_E2 = "3";
	public static final String VALUE_THREE_J2 = "3";
	public static final String VALUE_THREE_R2 = "3";
	
	public static final String VALUE_FOUR_F2 = "4";
	public static final String VALUE_FOUR_V1 = "4";
	public static final String VALUE_FOUR_T1 = "4";
	
	// Utility
	public static final String TOKEN_PREFIX = "edpv";
	
	// Base paths
	public static final String BASE_PATH = "/wbg-bin/";
	/**
	 * Sits under /cgi-bin/ rather than under BASE_PATH, so it cannot be formed from BASE_PATH.
	 */
	public static final String BW_PATH = "/cgi-bin/bw/";
	/**
	 * Equals BASE_PATH followed by "img/" but is written out in full, so changing BASE_PATH does
	 * not update it.
	 */
	public static final String IMAGE_PATH = "/wbg-bin/img/";
	/**
	 * Goes between a path and its parameters, e.g. "/wbg-bin/GetGame.php" + "?" + "gameID=7".
	 */
	public static final String QUERY_SEPARATOR = "?";
	/**
	 * With String.format, ("name", "secret") gives "name:secret", the form that HTTP Basic
	 * authentication Base64-encodes and sends after BASIC_AUTH_PREFIX in the Authorization header.
	 */
	public static final String CREDENTIALS_FORMAT = "%s:%s";
	
	// Parameter names
	public static final String P1 = "p1";
	/**
	 * Each suffixed name is initialized from its base name, so P1_G and P1_Y always equal P1, and
	 * the same holds for the other aliases.
	 */
	public static final String P1_G = P1;
	public static final String P2 = "p2";
	public static final String P2_H = P2;
	public static final String P2_Z = P2;
	public static final String P1_Y = P1;
	public static final String P3 = "p3";
	public static final String P3_I = P3;
	public static final String P4 = "p4";
	public static final String P4_J = P4;
	public static final String P5 = "p5";
	public static final String P5_K = P5;
	public static final String P6 = "p6";
	/**
	 * P6 and P9 have no suffixed aliases.
	 */
	public static final String P7 = "p7";
	public static final String P7_P = P7;
	public static final String P8 = "p8";
	public static final String P8_Q = P8;
	public static final String P9 = "p9";
	
	/**
	 * Keep the exact spelling and case of these names, since "gameID" and "gameId" are different
	 * strings.
	 */
	public static final String GAME_ID_PARAM = "gameID";
	public static final String BLOCKED_USER_ID_PARAM = "blockedUserID";
	public static final String BLOCK_EMAIL_PARAM = "blockEmail";
	public static final String FRIEND_ID_PARAM = "friendID";
	public static final String INCLUDE_RANDOM_PARAM = "includeRandom";
	public static final String ROW_LIMIT_PARAM = "rowLimit";
	public static final String INVITATION_ID_PARAM = "invitationID";
	public static final String USER_ID_PARAM = "userID";
	public static final String OPPONENT_EMAIL_PARAM = "opponentEmail";
	/**
	 * Unlike its neighbours this name is all lower case: "searchstring", not camel case.
	 */
	public static final String SEARCH_STRING_PARAM = "searchstring";
	public static final String NEW_NICKNAME_PARAM = "newNickname";
	public static final String NEW_EMAIL_PARAM = "newEmail";
	public static final String FRIEND_EMAIL_PARAM = "friendEmail";
	public static final String SECONDARY_EMAIL_PARAM = "secondaryEmail";
	public static final String OPEN_FOR_RANDOM_GAME_PARAM = "openForRandomGame";
	public static final String NEW_PASSWORD_PARAM = "newPassword";
	public static final String MESSAGE_PARAM = "message";
	public static final String MESSAGE_TO_ID_PARAM = "messageToID";
	public static final String MESSAGE_TO_EMAIL_PARAM = "messageToEmail";
	public static final String MESSAGE_TO_NICKNAME_PARAM = "messageToNickname";
	public static final String MESSAGE_FROM_ID_PARAM = "messageFromID";
	public static final String MESSAGE_FROM_EMAIL_PARAM = "messageFromEmail";
	public static final String CODE_PARAM = "code";
	public static final String ENABLED_PARAM = "enabled";
	public static final String COUNTRY_CODE_PARAM = "countryCode";
	public static final String RECEIVER_EMAIL_PARAM = "receiverEmail";
	public static final String PLAYER1_ID_PARAM = "player1ID";
	public static final String PLAYER2_ID_PARAM = "player2ID";
	public static final String PLAYER1_NICKNAME_PARAM = "player1Nickname";
	public static final String PLAYER2_NICKNAME_PARAM = "player2Nickname";
	public static final String IMAGE_FILE_PARAM = "imageFile";
	public static final String APP_VERSION_PARAM = "appVersion";
	public static final String OS_VERSION_PARAM = "osVersion";
	public static final String DEVICE_TYPE_PARAM = "deviceType";
	public static final String DEVICE_NAME_PARAM = "deviceName";
	public static final String DEVICE_TOKEN_PARAM = "deviceToken";
	public static final String EMAIL_PARAM = "email";
	public static final String USERNAME_PARAM = "username";
	public static final String PASSWORD_PARAM = "password";
	public static final String NICKNAME_PARAM = "nickname";
	
	// General response value
	public static final String SERVER_BAD_CONNECTION_MSG = "SERVER_BAD_CONNECTION";
	/**
	 * Each value equals its constant's name without the _MSG suffix.
	 */
	public static final String BAD_CONNECTION_MSG = "BAD_CONNECTION";
	public static final String DB_CON_ERROR_MSG = "DB_CON_ERROR";
	public static final String DB_SELECT_DB_ERROR_MSG = "DB_SELECT_DB_ERROR";
	
	// HTTP related
	public static final int TIMEOUT_MS_O = 30 * 1000;
	/**
	 * 30 * 1000 ms is 30 seconds; the two timeouts are separate fields that happen to hold the
	 * same value.
	 */
	public static final int TIMEOUT_MS_P = 30 * 1000;
	/**
	 * The trailing space separates the scheme word from the encoded credentials that follow it.
	 */
	public static final String BASIC_AUTH_PREFIX = "Basic ";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	/**
	 * Charset labels are held as plain strings, not as Charset objects.
	 */
	public static final String UTF8_CHARSET = "utf8";
	public static final String ISO_8859_1_CHARSET = "iso-8859-1";
	public static final String IMAGE_JPG_MIME = "image/jpg";
	
	// Endpoint paths (PHP scripts)
	public static final String LOGIN_WITH_EMAIL_PHP = "LoginWithEmailCheckBlock.php";
	/**
	 * Script names carry no leading slash, so they must be appended to a base path that ends in
	 * "/", such as BASE_PATH or BW_PATH.
	 */
	public static final String LOGIN_WITH_NICKNAME_PHP = "LoginWithNicknameCheckBlock.php";
	public static final String REG_USER_PHP = "RegUser.php";
	public static final String REG_USER_NEW_PHP = "RegUserNew.php";
	public static final String REG_GUEST_USER_PHP = "RegGuestUser.php";
	public static final String CONVERT_GUEST_USER_PHP = "ConvertGuestUser.php";
	public static final String UPDATE_USER_PHP = "UpdateUser.php";
	public static final String UPDATE_NICK_PHP = "UpdateNick.php";
	public static final String GET_USER_STATISTICS_PHP = "GetUserStatistics.php";
	public static final String GET_GAMES_AND_STATISTICS_PHP = "GetGamesAndStatistics.php";
	public static final String GET_USER_COUNTRIES_PHP = "GetUserCountries.php";
	public static final String GET_OPPONENT_STATS_PHP = "GetOpponentStats.php";
	public static final String SAVE_FLEET_POSITION_PHP = "SaveFleetPosition.php";
	public static final String GET_GAME_PHP = "GetGame.php";
	public static final String MAKE_DRAW_PHP = "MakeDraw.php";
	public static final String RESIGN_GAME_PHP = "ResignGame.php";
	public static final String REMOVE_FINISHED_GAME_PHP = "RemoveFinishedGame.php";
	public static final String MAKE_FINAL_DRAW_PHP = "MakeFinalDraw.php";
	public static final String GET_MY_OPPONENTS_PHP = "GetMyOpponents.php";
	public static final String SEND_INVITATION_WITH_LIMIT_PHP = "SendInvitationWithLimit.php";
	public static final String GET_PREVIOUS_OPPONENTS_PHP = "GetPreviousOpponents.php";
	public static final String ACCEPT_INVITATION_PHP = "AcceptInvitation.php";
	public static final String REJECT_INVITATION_PHP = "RejectInvitation.php";
	public static final String GET_ALL_ACTIVE_GAMES_COUNT_PHP = "GetAllActiveGamesCount.php";
	public static final String ADD_FRIEND_PHP = "AddFriend.php";
	public static final String ADD_FRIEND_WITH_EMAIL_PHP = "AddFriendWithEmail.php";
	public static final String REMOVE_FRIEND_PHP = "RemoveFriend.php";
	public static final String GET_FRIENDS_PHP = "GetFriends.php";
	public static final String IMPORT_FRIENDS_PHP = "ImportFriends.php";
	public static final String GET_FRIEND_RANKINGS_PHP = "GetFriendRankings.php";
	public static final String GET_FRIEND_WIN_RATIO_PHP = "GetFriendWinRatio.php";
	public static final String GET_WORLD_MONTH_WIN_RATIO_PHP = "GetWorldMonthWinRatio.php";
	public static final String GET_COUNTRY_RANKINGS_PHP = "GetCountryRankings.php";
	public static final String GET_COUNTRY_MONTH_RANKINGS_PHP = "GetCountryMonthRankings.php";
	public static final String GET_COUNTRY_WIN_RATIO_PHP = "GetCountryWinRatio.php";
	public static final String GET_COUNTRY_MONTH_WIN_RATIO_PHP = "GetCountryMonthWinRatio.php";
	public static final String GET_WORLD_RANKINGS_PHP = "GetWorldRankings.php";
	public static final String GET_WORLD_MONTH_RANKINGS_PHP = "GetWorldMonthRankings.php";
	public static final String GET_WORLD_WIN_RATIO_PHP = "GetWorldWinRatio.php";
	public static final String GET_FRIEND_MONTH_RANKINGS_PHP = "GetFriendMonthRankings.php";
	public static final String GET_FRIEND_MONTH_WIN_RATIO_PHP = "GetFriendMonthWinRatio.php";
	public static final String GET_COUNTRY_SCORES_PHP = "GetCountryScores.php";
	public static final String GET_MY_ACHIEVEMENTS_INTERNAL_PHP = "GetMyAchievementsInternal.php";
	public static final String GET_MY_RANK_IN_WORLD_PHP = "GetMyRankInWorld.php";
	public static final String GET_MY_MONTH_RANK_IN_WORLD_PHP = "GetMyMonthRankInWorld.php";
	public static final String BLOCK_USER_PHP = "BlockUser.php";
	public static final String UNBLOCK_USER_PHP = "UnblockUser.php";
	public static final String GET_BLOCKED_USERS_PHP = "GetBlockedUsers.php";
	public static final String SEARCH_USER_PHP = "SearchUser.php";
	public static final String REQUEST_PASSWORD_RESET_PHP = "RequestPasswordReset.php";
	public static final String PASSWORD_RESET_PHP = "PasswordReset.php";
	public static final String SET_SECONDARY_EMAIL_PHP = "SetSecondaryEmail.php";
	public static final String REMOVE_ACCOUNT_PHP = "RemoveAccount.php";
	public static final String REMOVE_ACCOUNT_PICTURE_PHP = "RemoveAccountPicture.php";
	public static final String UPGRADE_TO_PREMIUM_PHP = "UpgradeToPremium.php";
	public static final String UPDATE_PURCHASES_PHP = "UpdatePurchases.php";
	public static final String SEND_MESSAGE_UTF8_PHP = "SendMessageUTF8.php";
	public static final String GET_MESSAGES_UTF8_PHP = "GetMessagesUTF8.php";
	public static final String GET_TOP_SCORES_FRIEND_PHP = "GetTopScoresFriend.php";
	public static final String GET_TOP_SCORES_WORLD_PHP = "GetTopScoresWorld.php";
	public static final String ACCEPT_EULA_PHP = "AcceptEULA.php";
	public static final String SAVE_ACHIEVEMENT_PHP = "SaveAchievement.php";
	public static final String GET_ACCOUNT_PICTURE_PHP = "GetAccountPicture.php";
	public static final String SET_ACCOUNT_PICTURE_PHP = "SetAccountPicture.php";
	public static final String GET_USER_ACHIEVEMENTS_PHP = "GetUserAchievements.php";
	public static final String SET_CHAT_ENABLED_PHP = "SetChatEnabled.php";
	public static final String CHAT_ENABLED_PHP = "ChatEnabled.php";
	public static final String GAME_CONFIGURATION_PHP = "GameConfiguration.php";
	public static final String ANDROID_FRONT_END_SERVER_IP_PHP = "AndroidFrontEndServerIP.php";
	public static final String ANDROID_WBG_APPS_PHP = "AndroidWBGApps.php";
	public static final String ANDROID_RECOMMENDED_APPS_PHP = "AndroidRecommendedApps.php";
	/**
	 * This and ANDROID_REQUIRED_APP_VERSION_PHP hold the same script name, so either one refers to
	 * the same endpoint.
	 */
	public static final String ANDROID_REQUIRED_VERSION_CHECK_PHP = "AndroidRequiredAppVersion.php";
	public static final String ANDROID_GET_MESSAGE_COUNT_PHP = "AndroidGetMessageCountAndReqAppVersion.php";
	public static final String ANDROID_DISABLE_NEW_GAME_INDICATOR_PHP = "AndroidDisableNewGameIndicator.php";
	public static final String ANDROID_REQUIRED_APP_VERSION_PHP = "AndroidRequiredAppVersion.php";	
}
