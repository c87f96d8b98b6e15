package com.ralnovio.seabattleworld;

/**
 * One player row of the friend, search, block, opponent and ranking lists. Built by
 * PlayerSummaryFactory.
 */
public class PlayerSummary {
	private final int playerId;
	private final String name;
	private final String email;
	private final String countryCode;
	private final int level;

	public PlayerSummary(int playerId, String name, String email, String countryCode, int level) {
		this.playerId = playerId;
		this.name = name;
		this.email = email;
		this.countryCode = countryCode;
		this.level = level;
	}

	/**
	 * The server's user id, sent back by the add-friend, delete-friend and unblock requests.
	 */
	public int getPlayerId() {
		return playerId;
	}

	/**
	 * The nickname.
	 */
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * The score shown in ranking lists.
	 */
	public int getLevel() {
		return level;
	}
}
