package com.ralnovio.seabattleworld.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Logout button of the account screens. A click sets the "logout" preference, clears the stored
 * e-mail and password and finishes the activity. MainMenuActivity and RootActivity read and
 * clear the flag.
 */
public class LogoutButton extends Button {

	private Activity activity;

	public LogoutButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void attach(final Activity activity) {
		this.activity = activity;
		setOnClickListener(new LogoutClickListener());
	}

	private class LogoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			if (activity == null) {
				return;
			}
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean("logout", true);
			editor.remove("email");
			editor.remove("password");
			// commit writes synchronously, so the screens resumed next already see the logout.
			editor.commit();
			activity.finish();
		}
	}
}
