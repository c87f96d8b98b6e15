package com.ralnovio.seabattleworld.model;

/**
 * Mutable state of one game. Key-based selectors choose between paired fields depending on whether
 * a key matches player1Email.
 */
public class GameSession {
	private String keyName;
	private String player1TargetBoard;
	private String player2TargetBoard;
	private String lastMoveTime;
	private String footerText;
	private String player1Title;
	private int pendingMode;
	private int turn;
	private boolean player1FleetPlaced;
	private String player1Nickname;
	private String player2Email;
	private String player2Nickname;
	private String player1Email;
	private String player2Title;
	private int gameId;
	private int player2Id;
	private String messageText;
	private String labelText;
	private boolean player2FleetPlaced;
	private int status;
	private int winner;
	private int player1Id;

	public String getKeyName() {
		return keyName;
	}

	/**
	 * A key matching player1Email, ignoring case, gives player1TargetBoard; any other key gives
	 * player2TargetBoard.
	 */
	public String getTargetBoard(String key) {
		return this.getPlayerNumber(key) == 1 ? getPlayer1TargetBoard() :
				getPlayer2TargetBoard();
	}

	/**
	 * Writes the field that getFleetBoard reads for the same key, which is the opposite of
	 * getTargetBoard.
	 */
	public void setFleetBoard(String key, String shownText) {
		if (getPlayerNumber(key) == 1)
			setPlayer2TargetBoard(shownText);
		else
			setPlayer1TargetBoard(shownText);
	}

	/**
	 * Writes the field that getTargetBoard reads for the same key.
	 */
	public void setTargetBoard(String key, String shownText) {
		if (getPlayerNumber(key) == 1)
			setPlayer1TargetBoard(shownText);
		else
			setPlayer2TargetBoard(shownText);
	}

	public void setKeyName(final String keyName) {
		this.keyName = keyName;

	}

	public void setPlayer1FleetPlaced(final boolean player1FleetPlaced) {
			this.player1FleetPlaced = player1FleetPlaced;
	}

	public void setTurn(final int turn) {
		this.turn = turn;
	}

	public int getTurn() {
		return this.turn;
	}

	public void setPlayer1TargetBoard(final String player1TargetBoard) {
		this.player1TargetBoard = player1TargetBoard;
	}

	public String getPlayer1TargetBoard() {
		return this.player1TargetBoard;
	}

	public void setPlayer2TargetBoard(final String player2TargetBoard) {
		this.player2TargetBoard = player2TargetBoard;
	}

	public String getPlayer2TargetBoard() {
		return this.player2TargetBoard;
	}

	public String getFleetBoard(String key) {
		return this.getPlayerNumber(key) == 1 ? getPlayer2TargetBoard() : getPlayer1TargetBoard();
	}

	public void setLastMoveTime(final String lastMoveTime) {
		this.lastMoveTime = lastMoveTime;
	}

	public String getLastMoveTime() {
			return this.lastMoveTime;
	}

	public void setFooterText(final String footerText) {
		this.footerText = footerText;
	}

	public String getFooterText() {
			return this.footerText;
	}

	public void setGameId(final int gameId) {
		this.gameId = gameId;
	}

	public int getGameId() {
		return this.gameId;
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

	public void setPlayer2FleetPlaced(final boolean player2FleetPlaced) {
		this.player2FleetPlaced = player2FleetPlaced;
	}

	public boolean isPlayer2FleetPlaced() {
		return this.player2FleetPlaced;
	}

	public void setPlayer1Title(final String player1Title) {
		this.player1Title = player1Title;
	}

	public String getPlayer1Title() {
			return this.player1Title;
	}

	public void setPlayer1Nickname(final String player1Nickname) {
		this.player1Nickname = player1Nickname;
	}

	public String getPlayer1Nickname() {
			return this.player1Nickname;
	}

	public void setPlayer2Id(final int player2Id) {
		this.player2Id = player2Id;
	}

	public int getPlayer2Id() {
		return this.player2Id;
	}

	public void setPlayer2Nickname(final String player2Nickname) {
		this.player2Nickname = player2Nickname;
	}

	public String getPlayer2Nickname() {
			return this.player2Nickname;
	}

	public void setPlayer1Email(final String player1Email) {
		this.player1Email = player1Email;
	}

	public String getPlayer1Email() {
			return this.player1Email;
	}

	public void setPlayer1Id(final int player1Id) {
		this.player1Id = player1Id;
	}

	public int getPlayer1Id() {
			return this.player1Id;
	}

	public void setPlayer2Email(final String player2Email) {
		this.player2Email = player2Email;
	}

	public String getPlayer2Email() {
			return this.player2Email;
	}

	public void setPlayer2Title(final String player2Title) {
		this.player2Title = player2Title;
	}

	public String getPlayer2Title() {
			return this.player2Title;
	}

	public void setPendingMode(final int pendingMode) {
		this.pendingMode = pendingMode;
	}

	public int getPendingMode() {
			return this.pendingMode;
	}

	public boolean isPlayer1FleetPlaced() {
		return this.player1FleetPlaced;
	}

	/**
	 * Winner 1 gives player1Nickname and winner 2 player2Nickname. Any other value gives an empty
	 * string.
	 */
	public String getWinnerNickname() {
		if (this.getWinner() == 1)
			return this.getPlayer1Nickname();
		else if (getWinner() == 2)
			return this.getPlayer2Nickname();
		else if (getWinner() == 3)
			return "";

		return "";
	}

	public void setWinner(final int winner) {
		this.winner = winner;
	}

	public int getWinner() {
		return winner;
	}

	/**
	 * Compared case-sensitively, unlike getPlayerNumber. Matching gives player2Id, the
	 * opposite pairing to getPlayerId.
	 */
	public int getOpponentId(String key) {
		return key.equals(getPlayer1Email()) ? getPlayer2Id() : getPlayer1Id();
	}

	/**
	 * Returns 1 when key equals player1Email ignoring case, otherwise 2. A null player1Email
	 * always gives 2, and a null key throws NullPointerException.
	 */
	public int getPlayerNumber(String key) {
		return key.equalsIgnoreCase(getPlayer1Email()) ? 1 : 2;
	}

	/**
	 * A matching key gives player2Email. Otherwise player1Email itself is returned.
	 */
	public String getOpponentEmail(String key) {
		return key.equals(getPlayer1Email()) ? getPlayer2Email() : getPlayer1Email();
	}

	/**
	 * A matching key gives player1Id and any other gives player2Id.
	 */
	public int getPlayerId(String key) {
		return key.equals(getPlayer1Email()) ? getPlayer1Id() : getPlayer2Id();
	}

	/**
	 * Returns the opposite field to getPlayerNickname for the same key.
	 */
	public String getOpponentNickname(String key) {
		return key.equals(getPlayer1Email()) ? getPlayer2Nickname() : getPlayer1Nickname();
	}

	public String getPlayerNickname(String key) {
		return key.equals(getPlayer1Email()) ? getPlayer1Nickname() : getPlayer2Nickname();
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
	 * Same effect as setPlayer2Id. The reset methods each write the same field as their setter.
	 */
	public void resetPlayer2Id(final int player2Id) {
		this.player2Id = player2Id;
	}

	public void setStatus(final int count) {
		status = count;
	}
	public void resetGameId(int index) {
		this.gameId = index;
	}

	public int getStatus() {
		return this.status;
	}

	public void resetPlayer1Id(int player1Id) {
		this.player1Id = player1Id;
	}

	public void resetPendingMode(final int mode) {
		this.pendingMode = mode;
	}
}
