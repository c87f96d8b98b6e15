/*
 * Checks the first steps of a launch under Robolectric. The launcher intent builds MainActivity,
 * which starts whatever is registered for the ROOT action and then finishes. RootActivity then
 * either shows the update dialog, because the licence check refuses here, or a no-connection
 * dialog whose OK button re-enables the connect button. Each test builds activities from the
 * shared application and reads started intents from its shadow, so the order is always: build,
 * idle the main looper where work is posted, then inspect.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.ralnovio.seabattleworld.activity.MainActivity;
import com.ralnovio.seabattleworld.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start, as the launcher runs it, up to the licence check. */
@RunWith(AppTestRunner.class)
public class StartTest {
	/**
	 * The Robolectric application: its shadow records started activities, and its package manager
	 * resolves actions to the activities declared in the manifest.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherStartsRootAndFinishes() {
		// Takes the launch intent from the manifest, so the test also proves that MainActivity is
		// the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(main.isFinishing());
		// ROOT is started by action, not by class, so the test resolves the intent to prove
		// RootActivity is the activity registered for it.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals("com.ralnovio.seabattleworld.activity.ROOT", next.getAction());
		assertEquals(RootActivity.class.getName(),
				app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
	}

	@Test
	public void refusedLicenceShowsTheUpdateDialogAndStartsNothing() {
		Robolectric.buildActivity(RootActivity.class, new Intent("com.ralnovio.seabattleworld.activity.ROOT")).setup();
		// The dialog is shown from posted work, so the main looper must run before the dialog can
		// be read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.you_need_to_download_an_update), shadowOf(dialog).getMessage().toString());
		// A null next intent means the refusal stopped the chain before any further screen was
		// started.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkOkEnablesTheConnectButton() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity see no connection as soon as it starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
		Button connect = (Button) root.findViewById(R.id.connect);
		assertFalse(connect.isEnabled());
		// Re-enabling is posted to the main looper, hence the idle before the check.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connect.isEnabled());
	}
}
