package com.ralnovio.seabattleworld;

import java.util.HashMap;
import java.util.Locale;

/**
 * Unread chat messages per sender e-mail, kept in memory for the running process. Keys are
 * compared in lower case.
 */
public class CounterStore {

	private static final CounterStore INSTANCE = new CounterStore();

	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	private CounterStore() {
	}

	public static CounterStore getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the count for email, 0 when none was set
	 */
	public synchronized int getCount(String email) {
		Integer count = counts.get(toKey(email));
		return (count == null) ? 0 : count.intValue();
	}

	public synchronized void setCount(String email, int count) {
		counts.put(toKey(email), Integer.valueOf(count));
	}

	private static String toKey(String email) {
		return (email == null) ? "" : email.toLowerCase(Locale.US);
	}
}
