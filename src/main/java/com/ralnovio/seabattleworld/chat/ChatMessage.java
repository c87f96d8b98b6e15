/*
 * Holds one chat message: both parties' e-mail and nickname, the send time and the text.
 * ChatMessageFactory.parse builds it from a reply or stored line, encode writes the same fields
 * back, and ChatHistoryStore keeps it per conversation.
 */
package com.ralnovio.seabattleworld.chat;

import java.util.Date;

/**
 * One chat message, built by ChatMessageFactory.parse.
 */
public class ChatMessage {
	private final String senderEmail;
	private final String senderNickname;
	private final String recipientEmail;
	private final String recipientNickname;
	/**
	 * ChatMessageTimeComparator calls compareTo on this, so it must not be null when messages are
	 * sorted.
	 */
	private final Date timestamp;
	private final String text;

	public ChatMessage(String senderEmail, String senderNickname, String recipientEmail,
			String recipientNickname, Date timestamp, String text) {
		this.senderEmail = senderEmail;
		this.senderNickname = senderNickname;
		this.recipientEmail = recipientEmail;
		this.recipientNickname = recipientNickname;
		this.timestamp = timestamp;
		this.text = text;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getSenderNickname() {
		return senderNickname;
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public String getRecipientNickname() {
		return recipientNickname;
	}

	/**
	 * The UTC send time.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	public String getText() {
		return text;
	}
}
