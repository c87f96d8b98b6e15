/*
 * Parses one pipe-delimited record into two integers and eight strings, each exposed through a
 * getter. The two key fields are lower-cased with the root locale, so later matching of keys does
 * not depend on the device language.
 */
package com.ralnovio.seabattleworld.model;

import java.util.Locale;

public class CompactEntry {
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

	private int firstNumber;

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
	 * Only a record that splits into exactly ten parts fills the fields; any other count leaves
	 * the strings null and the numbers 0. A non-numeric first or second part throws
	 * NumberFormatException. split drops trailing empty strings, so "1|2|a|b|c|d|e|f|g|" gives
	 * nine parts and is ignored.
	 */
	public CompactEntry(String entryString) {
		String[] parts = entryString.split("\\|");
		if (parts.length == 10) {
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
		}
	}
}
