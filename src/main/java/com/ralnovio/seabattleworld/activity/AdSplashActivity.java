/*
 * Shows a timed splash screen with a tip, a countdown and two buttons. onCreate builds the views
 * with the upgrade and close buttons disabled and hidden, picks a random tip, and starts a
 * six-second timer that ticks each second. The ticks show countdown images 5 down to 1, and
 * onFinish hides the image and enables and shows both buttons. Until then the back key and back
 * press are ignored, since both check whether the close button is enabled. Upgrade opens the store
 * screen and finishes; close only finishes.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;

import org.apache.commons.lang3.RandomUtils;

public class AdSplashActivity extends Activity {
	private static final int COUNTDOWN_TICK_MS = 1000;

	private ImageView countdownImage;
	private RelativeLayout rootLayout;
	private TextView tipText;
	private Button upgradeButton;
	private Button closeButton;
	
	/**
	 * Six seconds at one-second ticks gives about five or six onTick calls; step shows images 5 to
	 * 1, and any extra tick falls into default and changes nothing.
	 */
	private Countdown countdownTimer = new Countdown(6000, COUNTDOWN_TICK_MS);
	
	public class Countdown extends CountDownTimer
	{
		/**
		 * Number of the countdown image the next tick shows; it only decreases.
		 */
		int step = 5;

		public Countdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Callbacks can still arrive after finish or after onDestroy, which nulls
			// countdownImage; both checks make them return without touching views.
			if (isFinishing()) {
				return;
			}
			
			if (countdownImage == null) {
				return;
			}
			
			countdownImage.setVisibility(View.INVISIBLE);
			upgradeButton.setEnabled(true);
			upgradeButton.setVisibility(View.VISIBLE);
			closeButton.setEnabled(true);
			closeButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			if (isFinishing()) {
				return;
			}

			if (countdownImage == null) {
				return;
			}
			
			switch (step) {
				case 5:
					countdownImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "countdown_5"));
					break;
				case 4:
					countdownImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "countdown_4"));
					break;
				case 3:
					countdownImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "countdown_3"));
					break;
				case 2:
					countdownImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "countdown_2"));
					break;
				case 1:
					countdownImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "countdown_1"));
					break;
				default:
					return;
			}
			// Decremented only after an image was shown, so five ticks walk through all five
			// images.
			step--;
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back does nothing until onFinish enables the close button.
		if (closeButton.isEnabled()) {
			super.onBackPressed();
		}
	}

	private void setupViews() {
		setContentView(R.layout.adsplash);
		
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		countdownImage = (ImageView)findViewById(R.id.dice_countdowni);
		tipText = (TextView)findViewById(R.id.upgrade_info);
	    upgradeButton = (Button)findViewById(R.id.upgrade_premium);
	    upgradeButton.setEnabled(false);
	    upgradeButton.setVisibility(View.INVISIBLE);
	    upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the store screen through an intent action, with FROM_ACTIVITY naming this
				// screen as the caller, and then closes the splash.
				Intent intent = new Intent("com.ralnovio.seabattleworld.activity.MAINSTORE");
				intent.putExtra("FROM_ACTIVITY", "AdSplashActivity");
				startActivity(intent);
				
				finish();
			}
		});
	    
	    closeButton = (Button)findViewById(R.id.close);
	    closeButton.setEnabled(false);
	    closeButton.setVisibility(View.INVISIBLE);
	    closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	    DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
	    
	    // The tip text takes 90% and both buttons 91% of the screen width in pixels; at 1080 px
	    // wide that is 972 and 982 px.
	    MenuViewFactory.setRelativeTextViewWidth(tipText, (int)(metrics.widthPixels * 0.9));
	    MenuViewFactory.setRelativeButtonWidth(upgradeButton, (int)(metrics.widthPixels * 0.91));
	    MenuViewFactory.setRelativeButtonWidth(closeButton, (int)(metrics.widthPixels * 0.91));
	}
	
	private void showRandomTip() {
		String tipsList = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("delay_tip_list", "");
		// A list made only of separators splits to zero elements and leaves the layout's own tip
		// text.
		String[] tips = tipsList.split("\\|");
		if (tips.length > 0) {
			try {
				// nextInt's upper bound is exclusive, so the index runs 0 to tips.length - 1. An
				// empty tip throws, and the catch shows the built-in text.
				String tip = tips[RandomUtils.nextInt(0, tips.length)];
				if (tip.length() == 0) {
					throw new IllegalArgumentException("empty tip");
				}
				tipText.setText(tip);
			} catch (Exception e) {
				tipText.setText("Visit the Store to purchase an upgrade that removes this delay. In the store you also have the ability to unlock more features of the game.");
			}
		}
	}

	private void startCountdown() {
		countdownTimer.start();
	}

	@Override
	public void onAttachedToWindow() {
		// The window type is changed only while the close button is disabled, and only below API
		// level 11.
		if (!closeButton.isEnabled()){
	    	/**
	    	 * Keeps the activity from going to the background until the ad is finished
	    	 */
	    	try{
		    	if(Build.VERSION.SDK_INT < 11){
		    		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		    	}
	    	}catch(IllegalArgumentException iae){
	    		if(AppConstants.debugEnabled) iae.printStackTrace();
	    	}
    	}
		super.onAttachedToWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupViews();
		showRandomTip();
		startCountdown();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// Empties the shared drawable cache and detaches drawables from the view tree.
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(rootLayout);

		// With countdownImage null, any later tick or finish returns at its null check.
		countdownImage = null;
		rootLayout = null;
		upgradeButton = null;
		closeButton = null;
		countdownTimer = null;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Once closing is allowed, a Home key-up is consumed and a Back key-up finishes; before
		// that, key-ups return false and nothing closes here.
		if (closeButton.isEnabled()) {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
