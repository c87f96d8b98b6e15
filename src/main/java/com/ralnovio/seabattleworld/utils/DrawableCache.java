/*
 * Looks up drawable resources by name and keeps them in one process-wide LRU cache owned by a
 * single instance; it also offers a static helper that clips a bitmap to a rounded rectangle.
 * getDrawable checks the cache first. On a miss it resolves the name to a resource id in the app's
 * package, loads the drawable and stores it under the same name. The string constants are the
 * names callers pass in, and each must match a drawable resource name.
 */
package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

import com.ralnovio.seabattleworld.AppConstants;

/**
 * Caches drawable resources looked up by name.
 */
public final class DrawableCache {

	private static final String DRAWABLE_PREFIX = "drawable/";
	private static final String DRAWABLE_TYPE = "drawable";

	public static final String USER = "user";
	public static final String BUTTON_BACK = "button_back";
	public static final String BUTTON_BACK_DOWN = "button_back_down";
	public static final String BUTTONS_TOPMENU_PLAY = "buttons_topmenu_play";
	public static final String BUTTONS_TOPMENU_RANKINGS = "buttons_topmenu_rankings";
	public static final String BUTTONS_TOPMENU_SETTINGS = "buttons_topmenu_settings";
	public static final String BUTTONS_TOPMENU_UPGRADE = "buttons_topmenu_upgrade";
	public static final String HELP = "help";
	public static final String FACEBOOK_ICON = "facebook_icon";
	public static final String FACEBOOK_SMALLER_ICON = "facebook_smaller_icon";
	public static final String TWITTER = "twitter";
	public static final String BRAND_IMAGE = "yatzyworldcom";
	public static final String TROPHY = "trophy";

	public static final String CHECK = "check";
	public static final String CHECK_SQUARE = "check_square";
	public static final String BLOCKED_USER = "blocked_user";
	public static final String SETTINGS_ACCOUNT = "settings_account";
	public static final String SETTINGS_FRIENDS = "settings_friends";
	public static final String SETTINGS_OTHER = "settings_other";

	public static final String FIND_PLAYER = "find_player";
	public static final String INVITE_PLAYER = "invite_player";
	public static final String RANDOM_PLAYER = "random_player";
	public static final String BUTTON_MYFLEET_DOWN = "button_myfleet_down";
	public static final String WORLD = "world";
	public static final String BUTTON_MYFLEET = "button_myfleet";
	public static final String USER_INFO = "user_info";
	public static final String BUTTON_CHAT_DOWN = "button_chat_down";
	public static final String MESSAGE_INDICATOR = "message_indicator";
	public static final String BUTTON_CHAT = "button_chat";
	public static final String BACKGROUND = "background";
	public static final String BUTTON_MENU_DOWN = "button_menu_down";
	public static final String TABLE_MORE_ARROW = "table_more_arrow";
	public static final String BUTTON_MENU = "button_menu";
	public static final String MORE_GAMES = "more_games";

	public static final String SHIP_2 = "ship_2";
	public static final String LOGOTYPE = "logotype";

	public static final String COUNTDOWN_1 = "countdown_1";
	public static final String WRECKAGE = "wreckage";
	public static final String MISS = "miss";
	public static final String COUNTDOWN_2 = "countdown_2";
	/**
	 * Same value as BUTTON_BACK_DOWN, so both constants resolve to one resource and share one
	 * cache entry.
	 */
	public static final String BUTTON_BACK_DOWN_ALT = "button_back_down";
	public static final String COUNTDOWN_3 = "countdown_3";
	/**
	 * Same value as BUTTON_BACK, so both constants hit the same cache entry.
	 */
	public static final String BUTTON_BACK_ALT = "button_back";
	public static final String COUNTDOWN_4 = "countdown_4";
	public static final String GAMEBOARD_LOGO_LARGE = "gameboard_logo_large";
	public static final String COUNTDOWN_5 = "countdown_5";
	public static final String GAMEBOARD_LOGO = "gameboard_logo";
	public static final String NEWGAME_1 = "newgame_1";
	public static final String WATER = "water";
	public static final String NEWGAME_2 = "newgame_2";
	public static final String DECK_SHADOW = "deck_shadow";
	public static final String NEWGAME_3 = "newgame_3";
	public static final String DECK = "deck";
	public static final String NEWGAME_4 = "newgame_4";
	public static final String CANNON = "cannon";
	public static final String NEWGAME_5 = "newgame_5";
	public static final String FIRECANNONBALL = "firecannonball";
	public static final String NEWGAME_6 = "newgame_6";
	public static final String CANNONBALL_SCORE = "cannonball_score";
	public static final String NEWGAME_7 = "newgame_7";
	public static final String AIM = "aim";
	public static final String NEWSTAR = "newstar";
	public static final String REDCROSS = "redcross";
	public static final String NOTIFICATION_ONE = "notification_one";
	public static final String SHIP_5 = "ship_5";
	public static final String INFO_ICON = "info_icon";
	public static final String SHIP_4 = "ship_4";
	public static final String SHIP_3 = "ship_3";
	/**
	 * Same value as SHIP_3, so both constants load and cache the same drawable.
	 */
	public static final String SHIP_3_IMAGE = "ship_3";
	public static final String CANNONBALL = "cannonball";

	final int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

	/**
	 * The budget is a sixth of the maximum heap, in kilobytes; for example, a 256 MB heap gives
	 * 262144 / 6 = 43690. Instance field initializers run before the constructor body, so the
	 * value is ready when the cache is built.
	 */
	final int cacheSize = cacheSizeKb / 6;
	/**
	 * The private constructor assigns this static field, so it must be declared before INSTANCE.
	 * Otherwise the null initializer would run after the constructor and wipe the cache.
	 */
	private static LruCache<String, Drawable> drawableCache = null;
	private static final DrawableCache INSTANCE = new DrawableCache();

	private DrawableCache() {

		drawableCache = new LruCache<String, Drawable>(cacheSize) {

			@Override
			protected int sizeOf(final String key, final Drawable drawable) {
				// An entry is charged its intrinsic pixel count divided by 1024 with integer
				// division, so a drawable under 1024 pixels counts as 0 and never adds to the
				// budget.
				return (drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth()) / 1024;
			}
		};
	}

	/**
	 * Returns a same-sized ARGB_8888 copy of source with corners rounded by radius pixels. If an
	 * exception is thrown, it returns whatever was made so far, which is null if the bitmap could
	 * not be created.
	 */
	public static Bitmap roundCorners(final Bitmap source, final int radius) {
		Bitmap dest = null;

		try {
			dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(dest);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = radius;

			paint.setAntiAlias(true);
			// Clears to fully transparent, so pixels outside the rounded shape stay transparent in
			// the result.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			// Only this paint's alpha matters: the opaque rounded rectangle acts as the mask for
			// the next draw.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps source pixels only where the mask is opaque, so corners outside the
			// rounded rectangle drop out.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, rect, rect, paint);
		} catch (final Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}

		return dest;
	}

	public static DrawableCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null when the name is not cached and cannot be loaded; nothing is cached in that
	 * case, so a later call tries again. Entries are keyed by name only, so the first caller's
	 * context supplies the cached drawable.
	 */
	public Drawable getDrawable(final Context context, final String id) {
		Drawable result = drawableCache.get(id);

		try {
			if (result == null) {
				final Resources resources = context.getResources();

				// getIdentifier returns 0 for an unknown name, and the getDrawable call below then
				// throws, which the catch turns into a null result.
				final int res = resources.getIdentifier("drawable/" + id, "drawable", context.getPackageName());

				result = resources.getDrawable(res);
				drawableCache.put(id, result);
			}
		} catch (Exception ex) {
			if (AppConstants.debugEnabled) {
				ex.printStackTrace();
			}
		} catch (OutOfMemoryError e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Clear cache.
	 */
	public void clearCache() {
		// Drops every cached drawable; each later getDrawable call reloads the drawable from
		// resources.
		drawableCache.evictAll();
	}
}
