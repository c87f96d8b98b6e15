/*
 * Calls AppUtils' static checks directly: validation of email, password and free text, the picture
 * cache key, and the daily resign count, which is kept in the Robolectric application's storage.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnovio.seabattleworld.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the foundation carries: input checks, the picture cache key, the daily resign count. */
@RunWith(AppTestRunner.class)
public class AppUtilsTest {

	@Test
	public void validation() {
		assertTrue(AppUtils.isValidEmail("anna@example.org"));
		assertFalse(AppUtils.isValidEmail("anna@"));
		assertFalse(AppUtils.isValidEmail("anna example.org"));
		// Symbols such as !~@#$^-_ are accepted. A 4-character password is too short, a
		// 33-character one too long, and one with a space is refused.
		assertTrue(AppUtils.isValidPassword("abc!~@#$^-_9"));
		assertFalse(AppUtils.isValidPassword("abcd"));
		assertFalse(AppUtils.isValidPassword("abcdefghijklmnopqrstuvwxyz1234567"));
		assertFalse(AppUtils.isValidPassword("secret word"));
		assertTrue(AppUtils.isValidText("Captain_9"));
		assertFalse(AppUtils.isValidText("Kapten<b>"));
		assertFalse(AppUtils.isUnlimitedEmail("anna@example.org"));
	}

	@Test
	public void pictureCacheKeyIsOneKeyPerPlayerAndSafeAsAFileName() {
		// Surrounding spaces and letter case are ignored, yet @ and _ still give different keys; a
		// slash never appears in a key.
		assertEquals(AppUtils.getPictureCacheKey(" Bob@X.se "), AppUtils.getPictureCacheKey("bob@x.se"));
		assertNotEquals(AppUtils.getPictureCacheKey("bob@x.se"), AppUtils.getPictureCacheKey("bob_x.se"));
		assertFalse(AppUtils.getPictureCacheKey("a/b@c").contains("/"));
	}

	@Test
	public void threeResignsADay() {
		Context context = RuntimeEnvironment.getApplication();
		// Each resetResignCount call uses up one resign here, so after three calls hasResignsLeft
		// is false.
		for (int i = 0; i < 3; i++) {
			assertTrue(AppUtils.hasResignsLeft(context));
			AppUtils.resetResignCount(context);
		}
		assertFalse(AppUtils.hasResignsLeft(context));
	}
}
