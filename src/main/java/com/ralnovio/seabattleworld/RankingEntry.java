package com.ralnovio.seabattleworld;

/**
 * One row of a win-ratio ranking list, built by RankingEntryFactory.
 */
public class RankingEntry {
	private final String name;
	private final double rating;
	private final String title;
	private final int points;
	private final String country;

	public RankingEntry(String name, double rating, String title, int points, String country) {
		this.name = name;
		this.rating = rating;
		this.title = title;
		this.points = points;
		this.country = country;
	}

	/**
	 * The nickname.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The win ratio in percent.
	 */
	public double getRating() {
		return rating;
	}

	/**
	 * The level title text.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The number of played games.
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * Despite the name, the player's e-mail: the row tag and the profile picture key.
	 */
	public String getCountry() {
		return country;
	}
}
