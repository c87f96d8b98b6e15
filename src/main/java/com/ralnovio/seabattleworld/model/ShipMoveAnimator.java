/*
 * Moves a ship image horizontally across a row of cells and plays an optional move sound. The
 * current cell index is tracked in position. moveToCell draws a view TranslateAnimation, then
 * commits the move by shifting the layout leftMargin. slideToPosition animates the view's x
 * property directly. Both methods update position before animating and report completion through
 * MoveCallback. cellStep is the pixel distance per cell, and cellWidth is fixed at 125 or 53
 * depending on screen size.
 */
package com.ralnovio.seabattleworld.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.SoundPlayer;

public class ShipMoveAnimator {

	private Context context = null;

	private ImageView shipView = null;

	private int cellStep = 0;

	/**
	 * Cell index before the latest moveToCell, used to count moveSteps.
	 */
	private int previousPosition = 0;

	private int position = 0;

	/**
	 * Number of cells the latest moveToCell covers; onAnimationEnd reads it again to shift the
	 * margin.
	 */
	private int moveSteps = 0;

	private int cellWidth = 0;


	public int getCenterX() {
		return shipView.getLeft() + shipView.getWidth() / 2;
	}

	private static final int SOUND_MOVE = 1;

	private SoundPlayer soundPlayer;

	public float getY() {
		return this.shipView.getY();
	}

	private int spareValue = 0;

	private int startOffset = 0;

	/**
	 * Plays only when the "sound" preference, default false, is on; an OutOfMemoryError from
	 * playback is caught.
	 */
	private void playMoveSound() {
		SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(context);
		Boolean sound_on = settings.getBoolean("sound", false);

		if (sound_on) {
			try {
				soundPlayer.playOnce(SOUND_MOVE);
			} catch (OutOfMemoryError error) {
				if (AppConstants.debugEnabled)
					error.printStackTrace();
			}
		}
	}

	public ShipMoveAnimator(final Context context, final ImageView shipView,
							int cellStep, float cellScale) {
		this.context = context;
		this.shipView = shipView;

		// Cell width is a fixed pixel value chosen by screen size, not measured from the view; it
		// is also written to the view's layout width after each moveToCell.
		this.cellWidth = AppUtils.isLargeScreen(context) ? 125 : 53;

		this.cellStep = cellStep;
		calculateStartOffset(cellScale);

		soundPlayer = new SoundPlayer();
		soundPlayer.init(this.context);

		soundPlayer.loadSound(SOUND_MOVE, R.raw.move_canon);
	}

	/**
	 * Half the gap between the scaled cell width and cellStep, truncated; with cellWidth 53, scale
	 * 2 and step 100 it is (106 - 100) / 2 = 3.
	 */
	private void calculateStartOffset(float cellScale) {
		this.startOffset = (int)(((float)(this.cellWidth) * cellScale -
				this.cellStep) / 2.0f);
	}

	public void moveToCell(final int position, int spareValue,
						   final MoveCallback callback) {
		// Already at the target: the callback runs at once and nothing animates.
		if (this.position == position) {
			callback.onComplete();
			return;
		}
		int current = this.position;
		int offset = 0;
		if (this.position > position)
			offset = -1 * (position * this.cellStep);
		else if (this.position < position)
			offset = position * this.cellStep;

		// Moving to cell 0 gives a negative offset covering the current index.
		if (position == 0)
			offset = -1 * (this.position * this.cellStep);

		this.previousPosition = this.position;

		// From cell 0, the step count is the target index. Otherwise it is the absolute distance,
		// and the offset is rebuilt as moveSteps cells in the sign found above. For example, from
		// 2 to 5 with step 50 this gives moveSteps 3 and offset 150.
		if (this.previousPosition == 0 && this.previousPosition == 0) {
			moveSteps = position;
			if (position == 0)
				moveSteps = 1;
		} else {
			if (position > this.previousPosition)
				moveSteps = position - this.previousPosition;
			else
				moveSteps = this.previousPosition - position;

			if (offset < 0)
				offset = cellStep * moveSteps * -1;
			else
				offset = cellStep * moveSteps;

		}

		this.position = position;

		// The translate only draws the ship displaced. Fill is off, so the view returns to its
		// layout place at the end, and onAnimationEnd makes the move permanent through the margin.
		TranslateAnimation animation = new TranslateAnimation(0, offset, 0, 0);
		animation.setDuration(1000);
		animation.setInterpolator(new DecelerateInterpolator(1));
		animation.setFillAfter(false);
		animation.setFillEnabled(false);
		animation.setFillBefore(false);
		final int finalOffset = offset;

		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				playMoveSound();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// A one-millisecond empty animation replaces the finished translate before the
				// margin changes, clearing its transform.
				Animation emptyAnimation = new TranslateAnimation(0, 0, 0, 0);
				emptyAnimation.setDuration(1);

				shipView.startAnimation(emptyAnimation);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shipView
						.getLayoutParams();

				// The margin moves by moveSteps cells in the sign of finalOffset, matching the
				// distance the animation showed.
				params.leftMargin =
				finalOffset > 0 ? params.leftMargin + cellStep * moveSteps
						: params.leftMargin - cellStep * moveSteps;

				if (ShipMoveAnimator.this.position != 9 && current == 9) {
					int endPosition = ShipMoveAnimator.this.position;
				}

				params.width = cellWidth;

				shipView.setLayoutParams(params);
				shipView.requestLayout();

				callback.onComplete();
			}
		});
		shipView.startAnimation(animation);
	}

	/**
	 * Animates x from the current x to x plus or minus the cell distance; from 3 to 1 with step 50
	 * and x 200, the target is 100. The new x stays on the view with no layout change, and
	 * previousPosition and moveSteps are left untouched.
	 */
	public void slideToPosition(final int position, final MoveCallback callback) {

		if (this.position == position) {
			this.position = position;
			callback.onComplete();
			return;
		}

		int offset = 0;

		if (this.position > position)
			offset = cellStep * (this.position - position);
		else if (this.position < position)
			offset = cellStep * (position - this.position);

		int targetX = offset;

		if (this.position > position)
			targetX = (int) (shipView.getX() - offset);
		else if (this.position < position)
			targetX = (int) (shipView.getX() + offset);

		this.position = position;

		AnimatorSet animatorSet = new AnimatorSet();

		animatorSet.play(ObjectAnimator.ofFloat(shipView, "x", shipView.getX(),
				targetX));

		animatorSet.setDuration(1000);

		animatorSet.setInterpolator(new DecelerateInterpolator(1));

		animatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				playMoveSound();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				callback.onComplete();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		animatorSet.start();
	}

	/**
	 * Called immediately when no move is needed, otherwise from the animation's end.
	 */
	public interface MoveCallback {
		void onComplete();
	}
}
