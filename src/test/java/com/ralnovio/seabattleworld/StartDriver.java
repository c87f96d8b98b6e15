/*
 * Runs the app end to end against a real game server and records each screen it reaches. The test
 * fills in default preferences from a property, then picks a launcher or action intent and loops
 * over the activities it starts. Each pass resolves the intent through the package manager, builds
 * and settles that activity, prints its texts and dialog and saves pictures. The next pass then
 * takes the intent the activity started, if any.
 */
package com.ralnovio.seabattleworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/**
 * The host's part of a start, for the README's start command: starts the game server stand-in,
 * points the app at it (backend.url), launches the app as the launcher does (or the screen named by
 * -Dstart.action, with preferences from -Dstart.prefs=key=value,...), follows each activity it
 * starts, and prints what each screen and dialog shows, with a PNG of each under target/start/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class StartDriver {
	/**
	 * Bare action names get this prefix; a name containing a dot is used as the full action.
	 */
	private static final String ACTION_PREFIX = "com.ralnovio.seabattleworld.activity.";
	private final File outDir = new File("target/start");

	@Test
	public void start() throws Exception {
		// Port 0 lets the system choose a free port; getPort() returns the one in use.
		GameServer server = GameServer.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + server.getPort());
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// "sound=false,name=Bob" stores boolean sound false and string name "Bob"; split with
		// limit 2 keeps later '=' in the value, and entries without '=', including the empty
		// default, are skipped.
		for (String pair : System.getProperty("start.prefs", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			// Only the exact words true and false become booleans; numbers are stored as strings.
			if (kv[1].equals("true") || kv[1].equals("false")) {
				editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			} else {
				editor.putString(kv[0], kv[1]);
			}
		}
		// Committed before any activity is built, so the first screen reads these values.
		editor.commit();
		String action = System.getProperty("start.action", "");
		Intent intent = action.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent(action.contains(".") ? action : ACTION_PREFIX + action);
		outDir.mkdirs();
		// Stops when a screen starts nothing (null intent) or after 12 screens, so a cycle of
		// screens cannot run forever.
		for (int step = 0; intent != null && step < 12; step++) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				System.out.println("== nothing handles " + intent);
				break;
			}
			// The class name comes from the resolved manifest entry.
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			System.out.println("== screen " + step + ": " + type.getSimpleName() + " (" + intent.getAction() + ")");
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			settle();
			show(activity, step);
			// Returns null when the screen started no activity, which ends the loop.
			intent = shadowOf(app).getNextStartedActivity();
		}
		server.stop();
	}

	/** Runs what is due on the main thread while the app's background requests finish. */
	private static void settle() throws InterruptedException {
		// Sixty rounds of 50 ms give about three seconds of real time for background requests,
		// idling the main looper each round so their posted results run.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void show(Activity activity, int step) throws Exception {
		System.out.println("   finishing: " + activity.isFinishing());
		View root = activity.getWindow().getDecorView();
		printTexts(root, "   ");
		save(root, step + "-" + activity.getClass().getSimpleName());
		// The latest dialog is printed only while still showing; one dismissed on an earlier
		// screen is skipped.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog:");
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				System.out.println("     title: " + title);
				System.out.println("     message: " + message);
			}
			View dialogRoot = dialog.getWindow().getDecorView();
			printTexts(dialogRoot, "     ");
			save(dialogRoot, step + "-dialog");
		}
	}

	private static void printTexts(View view, String indent) {
		// Skips invisible and gone views together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An EditText with empty text prints its hint; other TextViews print their text.
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}

	private void save(View view, String name) throws Exception {
		// A view with width 0 has not been laid out; it is measured within 540 by 960 and laid out
		// at that size, and Math.max keeps both sides at least 1, since a bitmap cannot be empty.
		int width = view.getWidth() > 0 ? view.getWidth() : 540;
		int height = view.getHeight() > 0 ? view.getHeight() : 960;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			width = Math.max(1, view.getMeasuredWidth());
			height = Math.max(1, view.getMeasuredHeight());
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(outDir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file.getPath());
	}
}
