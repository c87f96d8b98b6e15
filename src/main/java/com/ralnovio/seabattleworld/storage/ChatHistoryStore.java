package com.ralnovio.seabattleworld.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.chat.ChatMessage;
import com.ralnovio.seabattleworld.chat.ChatMessageFactory;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Chat history kept on the device, one conversation per other player's e-mail. Each
 * conversation is a JSON array of ChatMessageFactory lines in its own preferences file, so
 * texts with line breaks survive.
 */
public class ChatHistoryStore {

	private static final String PREFS_NAME = "chat_history";

	private final SharedPreferences prefs;

	public ChatHistoryStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void addMessage(String otherEmail, ChatMessage msg) {
		if (msg == null) {
			return;
		}
		JSONArray lines = readLines(otherEmail);
		lines.put(ChatMessageFactory.encode(msg));
		prefs.edit().putString(toKey(otherEmail), lines.toString()).commit();
	}

	public void clearMessages(String otherEmail) {
		prefs.edit().remove(toKey(otherEmail)).commit();
	}

	/**
	 * @return the stored messages in the order they were added; empty, never null, when there are
	 * none
	 */
	public ArrayList<ChatMessage> loadMessages(String otherEmail) {
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		JSONArray lines = readLines(otherEmail);
		for (int i = 0; i < lines.length(); i++) {
			ChatMessage msg = ChatMessageFactory.parse(lines.optString(i, null));
			if (msg != null) {
				messages.add(msg);
			}
		}
		return messages;
	}

	/**
	 * Removes every conversation.
	 */
	public void clearHistory() {
		prefs.edit().clear().commit();
	}

	private JSONArray readLines(String otherEmail) {
		String stored = prefs.getString(toKey(otherEmail), null);
		if (stored != null) {
			try {
				return new JSONArray(stored);
			} catch (JSONException e) {
				if (AppConstants.debugEnabled) {
					e.printStackTrace();
				}
			}
		}
		return new JSONArray();
	}

	private static String toKey(String otherEmail) {
		return (otherEmail == null) ? "" : otherEmail.toLowerCase(Locale.US);
	}
}
