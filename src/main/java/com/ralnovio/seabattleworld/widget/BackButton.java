package com.ralnovio.seabattleworld.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralnovio.seabattleworld.utils.DrawableCache;

/**
 * Back button of the screens. attach binds it to its activity: a click finishes the activity,
 * or first starts the given intent action. detach drops the activity and the listener.
 */
public class BackButton extends ImageView {

	private Activity activity;
	private String action;

	public BackButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * A click finishes the activity.
	 */
	public void attach(final Activity activity) {
		attach(activity, null);
	}

	/**
	 * A click starts new Intent(action), when action is not null, then finishes the activity.
	 */
	public void attach(final Activity activity, final String action) {
		this.activity = activity;
		this.action = action;

		// The layout's own image is kept; without one the back images are used.
		if (getDrawable() == null) {
			final Drawable normal = DrawableCache.getInstance().getDrawable(activity, DrawableCache.BUTTON_BACK);
			final Drawable pressed = DrawableCache.getInstance().getDrawable(activity, DrawableCache.BUTTON_BACK_DOWN);
			if (normal != null && pressed != null) {
				final StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, pressed);
				states.addState(new int[] {}, normal);
				setImageDrawable(states);
			} else if (normal != null) {
				setImageDrawable(normal);
			}
		}

		setOnClickListener(new BackClickListener());
	}

	public void detach() {
		setOnClickListener(null);
		activity = null;
		action = null;
	}

	private class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			if (activity == null) {
				return;
			}
			if (action != null) {
				activity.startActivity(new Intent(action));
			}
			activity.finish();
		}
	}
}
