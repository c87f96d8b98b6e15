/*
 * Parses one pipe-delimited record of three integers and eight strings. The layout is the ten-part
 * CompactEntry record plus a trailing count. Key fields are lower-cased with the root locale, and
 * EntryDetailComparator sorts these entries by detail.
 */
package com.ralnovio.seabattleworld.model;

import java.util.Locale;

public class ListEntry {
	private String subtitle;
	private String detail;
	private String title;
	private String note;
	private String extraDetail;
	private String tag;
	private String titleKey;
	private String subtitleKey;

	public String getTitleKey() {
		return titleKey;
	}

	public String getTitle() {
		return title;
	}

	private int secondNumber;

	public int getFirstNumber() {
		return firstNumber;
	}

	public String getDetail() {
		return detail;
	}

	public int getSecondNumber() {
		return secondNumber;
	}

	private int count;
	private int firstNumber;

	public int getCount() {
		return count;
	}

	public String getExtraDetail() {
		return extraDetail;
	}

	public String getSubtitleKey() {
		return subtitleKey;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getNote() {
		return note;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Only exactly eleven parts fill the fields; any other count leaves strings null and numbers
	 * 0. Parts 0, 1 and 10 must parse as integers, or NumberFormatException is thrown. Because
	 * split drops trailing empty strings, a record with an empty count has too few parts and is
	 * skipped.
	 */
	public ListEntry(String entryString) {
		String[] parts = entryString.split("\\|");
		if (parts.length == 11) {
			this.firstNumber = Integer.parseInt(parts[0]);
			this.secondNumber =
					Integer.parseInt(parts[1]);
			this.title = parts[2];
			this.titleKey = parts[3].toLowerCase(Locale.ROOT);
			this.subtitle = parts[4];
			this.subtitleKey = parts[5].toLowerCase(Locale.ROOT);
			this.detail = parts[6];
			this.extraDetail = parts[7];
			this.note = parts[8];
			this.tag = parts[9];
			this.count = Integer.parseInt(parts[10]);
		}
	}
}
