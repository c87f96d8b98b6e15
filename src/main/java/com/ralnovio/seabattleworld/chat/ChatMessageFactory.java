package com.ralnovio.seabattleworld.chat;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads and writes chat message lines. One line is
 * fromEmail|fromNick|toEmail|toNick|yyyy-MM-dd HH:mm:ss (UTC)|text, the form of each line of the
 * GetMessagesUTF8 reply. The text is the last field and may itself contain '|'.
 */
public class ChatMessageFactory {

	private static final int FIELD_COUNT = 6;

	public static String encode(String fromEmail, String fromNick, String toEmail, String toNick,
			String dateTime, String text) {
		return fromEmail + "|" + fromNick + "|" + toEmail + "|" + toNick + "|" + dateTime + "|" + text;
	}

	/**
	 * Line of a stored message, the same form as encode.
	 */
	public static String encode(ChatMessage msg) {
		return encode(msg.getSenderEmail(), msg.getSenderNickname(), msg.getRecipientEmail(),
				msg.getRecipientNickname(), DateUtils.formatDateTime(msg.getTimestamp()), msg.getText());
	}

	/**
	 * @return the message, or null for a null line, fewer than 6 fields or a bad date
	 */
	public static ChatMessage parse(String line) {
		if (line == null) {
			return null;
		}

		String[] parameters = line.split("\\|", FIELD_COUNT);

		if (parameters.length != FIELD_COUNT) {
			return null;
		}

		try {
			Date timestamp = DateUtils.parseDateTime(parameters[4]);
			return new ChatMessage(parameters[0], parameters[1], parameters[2], parameters[3], timestamp,
					parameters[5]);
		} catch (ParseException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
