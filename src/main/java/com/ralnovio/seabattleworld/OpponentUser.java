package com.ralnovio.seabattleworld;

/**
 * Pair statistics against one opponent, built by OpponentUserFactory. The getter names do not
 * match their meaning: getScore is games won, getWins games lost and getLosses tied games
 * (PairStatisticsActivity relies on this).
 */
public class OpponentUser {
	private final String countryCode;
	private final int won;
	private final int lost;
	private final int tied;

	public OpponentUser(String countryCode, int won, int lost, int tied) {
		this.countryCode = countryCode;
		this.won = won;
		this.lost = lost;
		this.tied = tied;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @return games won against the opponent
	 */
	public int getScore() {
		return won;
	}

	/**
	 * @return games lost against the opponent
	 */
	public int getWins() {
		return lost;
	}

	/**
	 * @return tied games
	 */
	public int getLosses() {
		return tied;
	}
}
