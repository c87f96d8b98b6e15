/*
 * Orders ListEntry objects by detail string, descending, by swapping the compared arguments.
 */
package com.ralnovio.seabattleworld.model;

import java.util.Comparator;

public class EntryDetailComparator implements Comparator<ListEntry> {

	@Override
	public int compare(ListEntry firstEntry, ListEntry secondEntry) {
		return secondEntry.getDetail().compareTo(firstEntry.getDetail());
	}
}
