package com.ralnovio.seabattleworld;

import java.util.Comparator;

/**
 * Orders players by nickname ignoring case. Null players and null names sort last.
 */
public class PlayerSummaryNameComparator implements Comparator<PlayerSummary> {

	@Override
	public int compare(PlayerSummary first, PlayerSummary second) {
		String firstName = (first == null) ? null : first.getName();
		String secondName = (second == null) ? null : second.getName();

		if (firstName == null) {
			return (secondName == null) ? 0 : 1;
		}
		if (secondName == null) {
			return -1;
		}
		return firstName.compareToIgnoreCase(secondName);
	}
}
