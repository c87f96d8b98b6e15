/*
 * Draws a filled circle split into two wedges: a green wedge whose angle is the stored percentage
 * of 360 degrees, and a red wedge that covers the rest. setPercentage clamps the value and calls
 * invalidate, so the next onDraw picks it up. onDraw fits the largest square inside the padding,
 * centres it, and draws both arcs into it.
 */
package com.ralnovio.seabattleworld.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round pie that shows one share (the win ratio) against the rest.
 */
public class PieChartView extends View {

	private static final int SHARE_COLOR = Color.rgb(0x3c, 0xb0, 0x43);
	private static final int REST_COLOR = Color.rgb(0xd0, 0x3a, 0x2f);

	private final Paint sharePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every draw so that onDraw does not allocate a new rectangle each frame.
	 */
	private final RectF bounds = new RectF();
	private float percentage = 0;

	public PieChartView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		sharePaint.setStyle(Paint.Style.FILL);
		sharePaint.setColor(SHARE_COLOR);
		restPaint.setStyle(Paint.Style.FILL);
		restPaint.setColor(REST_COLOR);
	}

	/**
	 * @param percentage the share in percent, 0–100. Values outside the range are clamped; NaN
	 * (no games) counts as 0.
	 */
	public void setPercentage(final float percentage) {
		// Any comparison with NaN is false, so NaN has to be tested on its own; otherwise it would
		// reach the else branch and make the sweep NaN.
		if (Float.isNaN(percentage) || percentage < 0) {
			this.percentage = 0;
		} else if (percentage > 100) {
			this.percentage = 100;
		} else {
			this.percentage = percentage;
		}
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final float width = getWidth() - getPaddingLeft() - getPaddingRight();
		final float height = getHeight() - getPaddingTop() - getPaddingBottom();
		final float size = Math.min(width, height);
		if (size <= 0) {
			return;
		}

		final float left = getPaddingLeft() + (width - size) / 2;
		final float top = getPaddingTop() + (height - size) / 2;
		bounds.set(left, top, left + size, top + size);

		// The share starts at 12 o'clock and runs clockwise.
		final float sweep = 360f * percentage / 100f;
		// The rest begins where the share ends. At 25% the sweep is 90, so the rest runs 270
		// degrees from 0 (3 o'clock); useCenter true makes both arcs wedges.
		canvas.drawArc(bounds, -90 + sweep, 360 - sweep, true, restPaint);
		canvas.drawArc(bounds, -90, sweep, true, sharePaint);
	}
}
