package com.ralnovio.seabattleworld.model;

/**
 * Mutable state of one game. Key-based selectors choose between paired fields depending on whether
 * a key matches secondaryKey.
 */
public class GameSession {
	private String keyName;
	private String firstText;
	private String secondText;
	private String altText;
	private String footerText;
	private String primaryLabel;
	private int pendingMode;
	private int turnCount;
	private boolean enabled;
	private String primaryKey;
	private String primaryTitle;
	private String secondaryLabel;
	private String secondaryKey;
	private String secondaryTitle;
	private int primaryIndex;
	private int primaryValue;
	private String messageText;
	private String labelText;
	private boolean active;
	private int countValue;
	private int roundCount;
	private int secondaryIndex;

	public String getKeyName() {
		return keyName;
	}

	/**
	 * A key matching secondaryKey, ignoring case, gives firstText; any other key gives secondText.
	 */
	public String selectTextByKey(String key) {
		return this.matchKeyIgnoreCase(key) == 1 ? getFirstText() :
				getSecondText();
	}

	/**
	 * Writes the field that selectValueByKey reads for the same key, which is the opposite of
	 * selectTextByKey.
	 */
	public void setTextByKey(String key, String shownText) {
		if (matchKeyIgnoreCase(key) == 1)
			setSecondText(shownText);
		else
			setFirstText(shownText);
	}

	/**
	 * Writes the field that selectTextByKey reads for the same key.
	 */
	public void setTextForKey(String key, String shownText) {
		if (matchKeyIgnoreCase(key) == 1)
			setFirstText(shownText);
		else
			setSecondText(shownText);
	}

	public void setKeyName(final String keyName) {
		this.keyName = keyName;

	}

	public void setEnabled(final boolean enabled) {
			this.enabled = enabled;
	}

	public void setTurnCount(final int turnCount) {
		this.turnCount = turnCount;
	}

	public int getTurnCount() {
		return this.turnCount;
	}

	public void setFirstText(final String firstText) {
		this.firstText = firstText;
	}

	public String getFirstText() {
		return this.firstText;
	}

	public void setSecondText(final String secondText) {
		this.secondText = secondText;
	}

	public String getSecondText() {
		return this.secondText;
	}

	public String selectValueByKey(String key) {
		return this.matchKeyIgnoreCase(key) == 1 ? getSecondText() : getFirstText();
	}

	public void setAltText(final String altText) {
		this.altText = altText;
	}

	public String getAltText() {
			return this.altText;
	}

	public void setFooterText(final String footerText) {
		this.footerText = footerText;
	}

	public String getFooterText() {
			return this.footerText;
	}

	public void setPrimaryIndex(final int primaryIndex) {
		this.primaryIndex = primaryIndex;
	}

	public int getPrimaryIndex() {
		return this.primaryIndex;
	}

	public void setMessageText(final String messageText) {
		this.messageText = messageText;
	}

	public String getMessageText() {
		return this.messageText;
	}

	public void setLabelText(final String labelText) {
		this.labelText = labelText;
	}

	public String getLabelText() {
		return this.labelText;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setPrimaryLabel(final String primaryLabel) {
		this.primaryLabel = primaryLabel;
	}

	public String getPrimaryLabel() {
			return this.primaryLabel;
	}

	public void setPrimaryKey(final String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getPrimaryKey() {
			return this.primaryKey;
	}

	public void setPrimaryValue(final int primaryValue) {
		this.primaryValue = primaryValue;
	}

	public int getPrimaryValue() {
		return this.primaryValue;
	}

	public void setSecondaryLabel(final String secondaryLabel) {
		this.secondaryLabel = secondaryLabel;
	}

	public String getSecondaryLabel() {
			return this.secondaryLabel;
	}

	public void setSecondaryKey(final String secondaryKey) {
		this.secondaryKey = secondaryKey;
	}

	public String getSecondaryKey() {
			return this.secondaryKey;
	}

	public void setSecondaryIndex(final int secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}

	public int getSecondaryIndex() {
			return this.secondaryIndex;
	}

	public void setPrimaryTitle(final String primaryTitle) {
		this.primaryTitle = primaryTitle;
	}

	public String getPrimaryTitle() {
			return this.primaryTitle;
	}

	public void setSecondaryTitle(final String secondaryTitle) {
		this.secondaryTitle = secondaryTitle;
	}

	public String getSecondaryTitle() {
			return this.secondaryTitle;
	}

	public void setPendingMode(final int pendingMode) {
		this.pendingMode = pendingMode;
	}

	public int getPendingMode() {
			return this.pendingMode;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Round 1 gives primaryKey and round 2 secondaryLabel. Any other round gives an empty string.
	 */
	public String getCurrentText() {
		if (this.getRoundCount() == 1)
			return this.getPrimaryKey();
		else if (getRoundCount() == 2)
			return this.getSecondaryLabel();
		else if (getRoundCount() == 3)
			return "";

		return "";
	}

	public void setRoundCount(final int roundCount) {
		this.roundCount = roundCount;
	}

	public int getRoundCount() {
		return roundCount;
	}

	/**
	 * Compared case-sensitively, unlike matchKeyIgnoreCase. Matching gives primaryValue, the
	 * opposite pairing to selectValueForKey.
	 */
	public int selectIndexByKey(String key) {
		return key.equals(getSecondaryKey()) ? getPrimaryValue() : getSecondaryIndex();
	}

	/**
	 * Returns 1 when key equals secondaryKey ignoring case, otherwise 2. A null secondaryKey
	 * always gives 2, and a null key throws NullPointerException.
	 */
	public int matchKeyIgnoreCase(String key) {
		return key.equalsIgnoreCase(getSecondaryKey()) ? 1 : 2;
	}

	/**
	 * A matching key gives primaryTitle. Otherwise secondaryKey itself is returned.
	 */
	public String selectPrimaryOrOther(String key) {
		return key.equals(getSecondaryKey()) ? getPrimaryTitle() : getSecondaryKey();
	}

	/**
	 * A matching key gives secondaryIndex and any other gives primaryValue.
	 */
	public int selectValueForKey(String key) {
		return key.equals(getSecondaryKey()) ? getSecondaryIndex() : getPrimaryValue();
	}

	/**
	 * Returns the opposite field to selectLabelForKey for the same key.
	 */
	public String selectTitleForKey(String key) {
		return key.equals(getSecondaryKey()) ? getSecondaryLabel() : getPrimaryKey();
	}

	public String selectLabelForKey(String key) {
		return key.equals(getSecondaryKey()) ? getPrimaryKey() : getSecondaryLabel();
	}

	/**
	 * Returns the same reference as getMessageText.
	 */
	public String getMessageTextCopy() {
		return messageText;
	}

	public void resetMessageText(String newText) {
		this.messageText = newText;
	}

	/**
	 * Same effect as setPrimaryValue. The reset methods each write the same field as their setter.
	 */
	public void resetPrimaryValue(final int primaryValue) {
		this.primaryValue = primaryValue;
	}

	public void setCountValue(final int count) {
		countValue = count;
	}
	public void resetPrimaryIndex(int index) {
		this.primaryIndex = index;
	}

	public int getCountValue() {
		return this.countValue;
	}

	public void resetSecondaryIndex(int secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}

	public void resetPendingMode(final int mode) {
		this.pendingMode = mode;
	}
}
