/*
 * Builds a GameInfo from name|host|port|status|active; for example, 'Main|host|5000|open|1' gives
 * port 5000 and active true.
 */
package com.ralnovio.seabattleworld.server;

public class GameInfoParser {

	public static GameInfo parse(String gameInfo) {
		GameInfo instance = null;
		String val[] = gameInfo.split("\\|");
		// Any other field count returns null, and non-numeric port or active fields throw
		// NumberFormatException.
		if (val.length == 5) {
			instance = new GameInfo();
			instance.setName(val[0]);
			instance.setHost(val[1]);
			instance.setPort(Integer.parseInt(val[2]));
			instance.setStatus(val[3]);
			instance.setActive((Integer.parseInt(val[4])) == 1);
		}

		return instance;
	}
}
