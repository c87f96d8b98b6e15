package com.ralnovio.seabattleworld.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The unlocked achievement keys of the signed-in player, kept on the device as a string set.
 */
public class AchievementStore {

	private static final String PREFS_NAME = "achievements";
	private static final String UNLOCKED_KEY = "unlocked";

	private final SharedPreferences prefs;

	public AchievementStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void clear() {
		prefs.edit().remove(UNLOCKED_KEY).commit();
	}

	/**
	 * Adds name to the unlocked set. Empty names are ignored.
	 */
	public void unlock(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		// The set returned by getStringSet must not be changed, so a copy is written back.
		Set<String> unlocked = new HashSet<String>(prefs.getStringSet(UNLOCKED_KEY, new HashSet<String>()));
		unlocked.add(name);
		prefs.edit().putStringSet(UNLOCKED_KEY, unlocked).commit();
	}
}
