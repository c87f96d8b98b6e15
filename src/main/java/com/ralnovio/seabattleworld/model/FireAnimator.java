/*
 * Animates a shot image that travels up from a board cell and shrinks, with an optional fire
 * sound. The constructor loads the sound once. Each playFireAnimation call places the same
 * ImageView at the cell and runs a combined move-and-scale animation. When the animation ends, it
 * hides the view, restores its scale and calls the caller's FireCallback.
 */
package com.ralnovio.seabattleworld.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.SoundPlayer;

public class FireAnimator {
	private final int cellSize;

	private final ImageView imageView;

	private final Context context;

	private static final int SOUND_FIRE = 1;

	private SoundPlayer soundPlayer;

	/**
	 * The "sound" preference defaults to false, so nothing plays until it is set. An
	 * OutOfMemoryError from playback is caught, so a failed sound does not interrupt the
	 * animation.
	 */
	private void playFireSound() {
		boolean soundOn = PreferenceManager.getDefaultSharedPreferences
				(context).getBoolean("sound", false);

		if(soundOn){
			try {
				soundPlayer.playOnce(SOUND_FIRE);
			} catch (OutOfMemoryError error) {
				if (AppConstants.debugEnabled)
					error.printStackTrace();
			}
		}
	}

	public FireAnimator(final Context context, final ImageView shotImageView,
						int width) {
		this.context = context;

		this.imageView = shotImageView;

		this.cellSize = width;

		soundPlayer = new SoundPlayer();
		soundPlayer.init(this.context);

		soundPlayer.loadSound(SOUND_FIRE, R.raw.fire);
	}

	public void playFireAnimation(final int columnNumber, final float itemY, final int lineNumber,
								  final FireCallback callback) {

		// The image is half a cell wide and inset by a quarter cell, which centres it in the cell;
		// with cellSize 40 it is 20 pixels square at offset 10.
		int big = cellSize / 2;
		int small = big / 2;

		MenuViewFactory.setLayoutBounds(imageView, columnNumber * cellSize + small, itemY + small,
				big, big);

		int duration = 1000;

		// A starting Y above 6 uses 1800 ms; otherwise the duration stays 1000 ms.
		if (itemY > 6.0f) {
			duration = 1800;
		} else if (itemY < 3.0f && itemY > 6.0f) {
			duration = 600;
		}

		imageView.clearAnimation();

		AnimatorSet set = new AnimatorSet();

		// The end Y is (10 - lineNumber) cells above the start, plus half a cell. With cellSize
		// 40, lineNumber 7 and itemY 300 it runs from 300 to 300 - 120 + 20 = 200.
		ObjectAnimator osmY = ObjectAnimator.ofFloat(imageView, "y", itemY,
				itemY - (10 - lineNumber)*cellSize + big);

		ObjectAnimator osmScaleX = ObjectAnimator.ofFloat(imageView, "scaleX",
				imageView.getScaleX(), 0.4f);

		ObjectAnimator osmScaleY = ObjectAnimator.ofFloat(imageView, "scaleY",
				imageView.getScaleY(), 0.4f);

		set.playTogether(osmY, osmScaleX, osmScaleY);

		set.setDuration(duration);

		set.setInterpolator(new DecelerateInterpolator(1.5f));

		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				imageView.setVisibility(View.VISIBLE);

				playFireSound();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				imageView.setVisibility(View.INVISIBLE);

				// Scale is snapped back to 1 with a zero-length animation, so the next shot starts
				// at full size; the view is already invisible, so the reset is not seen.
				animation.removeListener(this);

				AnimatorSet set = new AnimatorSet();

				ObjectAnimator osmX = ObjectAnimator.ofFloat(imageView,
						"scaleX", imageView.getScaleX(), 1f);

				ObjectAnimator osmY = ObjectAnimator.ofFloat(imageView,
						"scaleY", imageView.getScaleY(), 1f);

				set.setDuration(0);

				set.playTogether(osmX, osmY);

				set.start();

				callback.onComplete();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		set.start();

	}

	/**
	 * Called from onAnimationEnd, after the view is hidden and its scale reset.
	 */
	public interface FireCallback {
		void onComplete();
	}
}
