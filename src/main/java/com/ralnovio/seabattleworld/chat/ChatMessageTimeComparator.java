/*
 * Compares the two timestamps with Date.compareTo, so the earlier message sorts first and equal
 * times give 0.
 */
package com.ralnovio.seabattleworld.chat;

import java.util.Comparator;

/**
 * Orders messages by time, oldest first.
 */
public class ChatMessageTimeComparator implements Comparator<ChatMessage> {

	@Override
	public int compare(ChatMessage first, ChatMessage second) {
		return first.getTimestamp().compareTo(second.getTimestamp());
	}
}
