package com.ralnovio.seabattleworld;

public class OpponentUserFactory {

	/**
	 * Parses one line of the GetOpponentStats reply: countryCode|won|lost|tied, where won, lost
	 * and tied are the current player's game counts against the opponent. Returns null for a
	 * null or empty line, a field count other than 4, or a non-numeric count.
	 */
	public static OpponentUser parseOpponentUser(String line)
	{
		if (line == null || line.length() == 0) {
			return null;
		}

		String[] parameters = line.split("\\|");

		if (parameters.length != 4) {
			return null;
		}

		try {
			return new OpponentUser(parameters[0], Integer.parseInt(parameters[1].trim()),
					Integer.parseInt(parameters[2].trim()), Integer.parseInt(parameters[3].trim()));
		} catch (NumberFormatException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
