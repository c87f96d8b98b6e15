package com.ralnovio.seabattleworld;

import java.util.Comparator;

/**
 * Orders opponents by country code ignoring case. Null codes sort last.
 */
public class OpponentUserCountryComparator implements Comparator<OpponentUser> {

	@Override
	public int compare(OpponentUser first, OpponentUser second) {
		String firstCode = first.getCountryCode();
		String secondCode = second.getCountryCode();

		if (firstCode == null) {
			return (secondCode == null) ? 0 : 1;
		}
		if (secondCode == null) {
			return -1;
		}
		return firstCode.compareToIgnoreCase(secondCode);
	}
}
