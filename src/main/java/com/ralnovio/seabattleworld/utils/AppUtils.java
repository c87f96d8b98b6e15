package com.ralnovio.seabattleworld.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: screen classes, dialogs, validation, account checks,
 * country names and small file jobs.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	private static final Pattern EMAIL_PATTERN =
			Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/**
	 * The characters the account forms allow: a-Z, 0-9 and !~@#$^-_.
	 */
	private static final Pattern TEXT_PATTERN = Pattern.compile("^[A-Za-z0-9!~@#$^_-]+$");
	/**
	 * Guest accounts are created by the server (RegGuestUser) with an e-mail in this domain.
	 */
	private static final String GUEST_EMAIL_DOMAIN = "@guest.invalid";
	private static final String UNKNOWN_COUNTRY = "Unknown Country";
	private static final String DEFAULT_COUNTRY_CODE = "XX";
	private static final String RANDOM_CHARS =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String TEMP_IMAGE_FILE = "tmp_bw_image.jpg";
	private static final int MAX_RESIGNS_PER_DAY = 3;

	/**
	 * Answer of a two-button dialog. onComplete is the OK path; onCancel is the cancel button
	 * or the back key.
	 */
	public interface DialogCallback {
		void onComplete();

		void onCancel();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// screen
	// ////////////////////////////////////////////////////////////////////////////////////

	private static int getScreenSize(final Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isSmallScreen(final Context context) {
		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public static boolean isMediumScreen(final Context context) {
		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * Large or x-large. Callers that treat x-large apart test isXLargeScreen first.
	 */
	public static boolean isLargeScreen(final Context context) {
		return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isXLargeScreen(final Context context) {
		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * A 10-inch class tablet: smallest width of 720 dp or more.
	 */
	public static boolean isTablet(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
	}

	/**
	 * A 7-inch class tablet: smallest width from 600 dp up to, not including, 720 dp.
	 */
	public static boolean isSevenInchDisplay(final Context context) {
		final int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
		return sw >= 600 && sw < 720;
	}

	/**
	 * The enlarged-board flag for BoardLayout.
	 */
	public static boolean getLayoutMode(final Context context) {
		return isLargeScreen(context);
	}

	/**
	 * Physical diagonal of the screen in inches.
	 */
	public static double getScreenInches(final Context context) {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final double x = dm.widthPixels / (double) dm.xdpi;
		final double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// dialogs
	// ////////////////////////////////////////////////////////////////////////////////////

	public static void showMessageDialog(final Activity activity, final String title, final String message) {
		showMessageDialog(activity, title, message, null);
	}

	public static void showMessageDialog(final Activity activity, final String message) {
		showMessageDialog(activity, activity.getString(R.string.sea_battle_world), message, null);
	}

	/**
	 * One OK button. OK calls callback.onComplete; the back key calls callback.onCancel.
	 */
	public static void showMessageDialog(final Activity activity, final String title, final String message,
			final DialogCallback callback) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (callback != null) {
							callback.onComplete();
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.onCancel();
						}
					}
				})
				.show();
	}

	/**
	 * OK calls callback.onComplete; the cancel button and the back key call callback.onCancel.
	 */
	public static void showConfirmDialog(final Activity activity, final String message, final String okLabel,
			final String cancelLabel, final DialogCallback callback) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.sea_battle_world))
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(message)
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callback.onComplete();
					}
				})
				.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callback.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCancel();
					}
				})
				.show();
	}

	public static void showToast(final Context context, final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs and toasts only in debug mode.
	 */
	public static void showDebugMessage(final Context context, final String message) {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, message);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showVersionInfo(final Activity activity) {
		String versionName = "";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
		showMessageDialog(activity, "Version " + versionName);
	}

	public static void showInitError(final Activity activity) {
		showNoResponseError(activity);
	}

	// server replies: null, "SERVER_BAD_CONNECTION", "-1", "0", "DB_CON_ERROR", "DB_SELECT_DB_ERROR"

	public static void showNoResponseError(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.communication_error),
				activity.getString(R.string.could_not_connect_try_later));
	}

	public static void showBadConnectionError(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.communication_error),
				activity.getString(R.string.no_internet_connection));
	}

	public static void showRequestError(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.illegal_request),
				activity.getString(R.string.retry_later));
	}

	public static void showRequestFailed(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.an_error_occured),
				activity.getString(R.string.retry_later));
	}

	public static void showDbConnectionError(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.communication_error),
				activity.getString(R.string.retry_later) + " " + activity.getString(R.string.contact_support_if_remains));
	}

	public static void showDbSelectError(final Activity activity) {
		showMessageDialog(activity, activity.getString(R.string.an_error_occured),
				activity.getString(R.string.retry_later) + " " + activity.getString(R.string.contact_support_if_remains));
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// views
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Walks the tree from view, drops drawable callbacks and image drawables, and removes the
	 * children of every group. A null view is ignored.
	 */
	public static void unbindDrawables(final View view) {
		if (view == null) {
			return;
		}
		final Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			final Drawable image = ((ImageView) view).getDrawable();
			if (image != null) {
				image.setCallback(null);
			}
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView does not support removeAllViews.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * Sets into the ImageView a copy of its drawing cache (its picture at its natural size, which
	 * the callers build) turned by the given degrees, so that a vertical ship's picture fills its
	 * 1 x length cells. The view itself is not rotated; 0 degrees leaves the picture as it is.
	 */
	public static void rotateView(final View view, final float degrees) {
		if (degrees == 0) {
			return;
		}
		final Bitmap picture = view.getDrawingCache(true);
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		((ImageView) view).setImageBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
	}

	/**
	 * Cache and file key for a user picture, from an e-mail or nickname. Lower case; letters,
	 * digits, '.' and '-' are kept and every other character becomes '_' plus its 4-digit hex
	 * code, so different ids give different keys. Example: "Bob@x.se" gives "bob_0040x.se".
	 */
	public static String getPictureCacheKey(final String id) {
		if (id == null) {
			return "";
		}
		final String lower = id.trim().toLowerCase(Locale.US);
		final StringBuilder key = new StringBuilder(lower.length() + 8);
		for (int i = 0; i < lower.length(); i++) {
			final char c = lower.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
				key.append(c);
			} else {
				key.append('_').append(String.format(Locale.US, "%04x", (int) c));
			}
		}
		return key.toString();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// validation
	// ////////////////////////////////////////////////////////////////////////////////////

	public static boolean isValidEmail(final String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Character set only; the callers check the 1–16 length.
	 */
	public static boolean isValidNickname(final String nickname) {
		return isValidText(nickname);
	}

	public static boolean isValidPassword(final String password) {
		return password != null && password.length() >= 5 && password.length() <= 32 && isValidText(password);
	}

	/**
	 * True when text is non-empty and has only letters a-Z, digits 0-9 and !~@#$^-_.
	 */
	public static boolean isValidText(final String text) {
		return text != null && TEXT_PATTERN.matcher(text).matches();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// account type
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Guest e-mails are generated by the server in the GUEST_EMAIL_DOMAIN domain.
	 */
	public static boolean isGuestEmail(final String email) {
		return email != null && email.toLowerCase(Locale.US).endsWith(GUEST_EMAIL_DOMAIN);
	}

	/**
	 * Staff accounts get the admin preference screen. The client knows no staff accounts.
	 */
	public static boolean isGcUser(final String email) {
		return false;
	}

	/**
	 * Purchase check for the 100-game limit. No account passes it; the limit comes from the
	 * purchase flags.
	 */
	public static boolean isUnlimitedEmail(final String email) {
		return false;
	}

	/**
	 * Faster game polling for selected accounts. No account has it, so every game polls at the
	 * normal rate.
	 */
	public static boolean isActiveGame(final String email) {
		return false;
	}

	public static String getAccountEmail(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(Preferences.email, "");
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// country
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Country of the device locale in upper case, "XX" when the locale has none.
	 */
	public static String getDeviceCountryCode() {
		final String country = Locale.getDefault().getCountry();
		if (country.length() == 0) {
			return DEFAULT_COUNTRY_CODE;
		}
		return country.toUpperCase(Locale.US);
	}

	/**
	 * Display name of a country code in the device language. An unknown code comes back as the
	 * code itself; null gives "".
	 */
	public static String getCountryName(final String code) {
		if (code == null) {
			return "";
		}
		return new Locale("", code.trim()).getDisplayCountry();
	}

	/**
	 * One line of the GetUserCountries reply is one country code. Returns its display name,
	 * "Unknown Country" for a code with no name, or null for an empty line.
	 */
	public static String parseCountryName(final String line) {
		if (line == null || line.trim().length() == 0) {
			return null;
		}
		final String code = line.trim();
		final String name = getCountryName(code);
		if (name.length() == 0 || name.equalsIgnoreCase(code)) {
			return UNKNOWN_COUNTRY;
		}
		return name;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// resigns
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * True while fewer than three resigns were counted today (UTC).
	 */
	public static boolean hasResignsLeft(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!DateUtils.formatToday().equals(prefs.getString(Preferences.lastResignedDate, ""))) {
			return true;
		}
		return prefs.getInt(Preferences.numberOfResigns, 0) < MAX_RESIGNS_PER_DAY;
	}

	/**
	 * Counts one resign for today. The counter starts again at the first resign of a new day.
	 */
	public static void resetResignCount(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String today = DateUtils.formatToday();
		int count = 0;
		if (today.equals(prefs.getString(Preferences.lastResignedDate, ""))) {
			count = prefs.getInt(Preferences.numberOfResigns, 0);
		}
		prefs.edit().putString(Preferences.lastResignedDate, today).putInt(Preferences.numberOfResigns, count + 1).commit();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// misc
	// ////////////////////////////////////////////////////////////////////////////////////

	public static String generateRandomString(final int length) {
		final SecureRandom random = new SecureRandom();
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Temporary crop target for the profile picture on devices below API 24.
	 */
	public static File getTempImageFile() {
		return new File(Environment.getExternalStorageDirectory(), TEMP_IMAGE_FILE);
	}

	/**
	 * Deletes the temporary crop image, if any.
	 */
	public static void clearPendingImage() {
		final File file = getTempImageFile();
		if (file.exists() && !file.delete()) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "could not delete " + file.getPath());
			}
		}
	}

	/**
	 * Loads the game background drawables into the DrawableCache.
	 */
	public static void prepareBackground(final Context context) {
		DrawableCache.getInstance().getDrawable(context, DrawableCache.BACKGROUND);
		DrawableCache.getInstance().getDrawable(context, DrawableCache.WATER);
	}

	/**
	 * Draws root into a bitmap and saves it as scoreboard_[gameId].png in the app's external
	 * pictures folder, or in its files folder when there is no external storage.
	 *
	 * @return true if the file was written
	 */
	public static boolean saveScoreboardImage(final Context context, final View root, final int gameId) {
		try {
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));

			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) {
				dir = context.getFilesDir();
			}
			final FileOutputStream fos = new FileOutputStream(new File(dir, "scoreboard_" + gameId + ".png"));
			final boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			bitmap.recycle();
			return saved;
		} catch (final Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
			return false;
		} catch (final OutOfMemoryError e) {
			return false;
		}
	}
}
