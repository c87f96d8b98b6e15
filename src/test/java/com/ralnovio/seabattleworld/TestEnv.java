package com.ralnovio.seabattleworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralnovio.seabattleworld.network.ServerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gameserver.GameServer;

/**
 * Test rule: the game server stand-in on a free port with the app pointed at it (backend.url), and
 * the preferences that the start-up chain behind the licence check would have written.
 */
public class TestEnv extends ExternalResource {
	public static final String ACTION = "com.ralnovio.seabattleworld.activity.";
	public GameServer server;
	public Application app;
	/** Every activity the test created, so that none keeps its timers running into the next test. */
	private final List<Activity> created = new ArrayList<>();
	private final List<Activity> resumed = new ArrayList<>();
	private final List<Activity> destroyed = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		server = GameServer.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityPaused(Activity a) { resumed.remove(a); }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { destroyed.add(a); }
		});
		prefs().edit().putBoolean("user_eula_accepted", true).putString("android_server_ip", "127.0.0.1").commit();
		ServerClient.getInstance().setServerIp("127.0.0.1");
	}

	@Override
	protected void after() {
		for (Activity activity : created) {
			if (destroyed.contains(activity)) {
				continue;
			}
			try {
				if (resumed.contains(activity)) {
					InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
				}
				InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
				InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
			} catch (RuntimeException e) {
				// a screen that was never fully started may not close cleanly; its timers are what matter
			}
		}
		server.stop();
		System.clearProperty("backend.url");
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Registers an account on the stand-in, as CreateAccountActivity's request does. */
	public void register(String email, String nickname, String password) throws Exception {
		String reply = ServerClient.getInstance().registerUser(email, password, nickname, "", "1.0", "35", "robolectric", "SE", false);
		if (!reply.equals("0")) {
			throw new AssertionError("registration refused: " + reply);
		}
	}

	/** The stored sign-in that LoginActivity writes. */
	public void signIn(String email, String nickname, String password) {
		prefs().edit().putString("email", email).putString("nickname", nickname).putString("password", password).commit();
	}

	public <T extends Activity> T start(Class<T> type, String action) {
		ActivityController<T> controller = Robolectric.buildActivity(type, action == null ? null : new Intent(ACTION + action));
		T activity = controller.setup().get();
		settle();
		return activity;
	}

	/** Runs what is due on the main thread until the app's background requests have answered. */
	public static void settle() {
		// at least one second, and on a slow machine until the requests' background tasks are done (at most 15 s)
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 40 || (i < 600 && requests.getActiveCount() > 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the app's next requests (they run one at a time) until the returned latch is counted down, at most 15 s. */
	public static CountDownLatch holdRequests() {
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/** The action of the next activity the app started, or null. */
	public String nextAction() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : (next.getAction() != null ? next.getAction().replace(ACTION, "") : next.getComponent().getClassName());
	}
}
