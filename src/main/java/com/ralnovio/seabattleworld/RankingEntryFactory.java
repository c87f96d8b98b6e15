package com.ralnovio.seabattleworld;

public class RankingEntryFactory {

	/**
	 * Parses one line of a win-ratio reply: nickname|winRatioPercent|title|playedGames|email.
	 * Returns null for a null or empty line, a field count other than 5, or a non-numeric ratio
	 * or game count.
	 */
	public static RankingEntry parseRankingEntry(String line)
	{
		if (line == null || line.length() == 0) {
			return null;
		}

		String[] parameters = line.split("\\|");

		if (parameters.length != 5) {
			return null;
		}

		try {
			return new RankingEntry(parameters[0], Double.parseDouble(parameters[1].trim()), parameters[2],
					Integer.parseInt(parameters[3].trim()), parameters[4]);
		} catch (NumberFormatException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
