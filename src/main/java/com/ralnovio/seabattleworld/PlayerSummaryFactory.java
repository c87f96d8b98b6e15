package com.ralnovio.seabattleworld;

public class PlayerSummaryFactory {

	/**
	 * Parses one line of a player list reply: playerId|nickname|email|countryCode|level.
	 * Returns null for a null or empty line, a field count other than 5, or a non-numeric id or
	 * level.
	 */
	public static PlayerSummary parsePlayerSummary(String line)
	{
		if (line == null || line.length() == 0) {
			return null;
		}

		String[] parameters = line.split("\\|");

		if (parameters.length != 5) {
			return null;
		}

		try {
			return new PlayerSummary(Integer.parseInt(parameters[0].trim()), parameters[1], parameters[2],
					parameters[3], Integer.parseInt(parameters[4].trim()));
		} catch (NumberFormatException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
