/*
 * Displays one user's achievements with earned and total summaries. onCreate takes the user's
 * email and nickname from the intent extras, builds the views, starts the server request and shows
 * the profile picture. The request's result text reaches the onFailure callback, which on the main
 * thread clears the list, parses each line into a GameInfo and passes it to addAchievement.
 * addAchievement inserts a header row whenever the status changes, adds the achievement row, and
 * accumulates the counts and points that then fill the summary texts and progress bar. onDestroy
 * nulls the views and handler, so callbacks arriving later return early.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.server.GameInfo;
import com.ralnovio.seabattleworld.server.GameInfoParser;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

public class AchievementsActivity extends Activity
{
	private static final String LOG_TAG = "AchievementsActivity";
	/**
	 * Achievement names containing this text get the store-rating click handler while they are
	 * unearned.
	 */
	private static final String LIKE_TEXT = "I like it";
	private static final String STORE_NAME = "App Store";
	private static final String PLAY_STORE_NAME = "Google Play";
	/**
	 * Matched as a substring of the achievement's host; such achievements are dropped unless
	 * logging is enabled.
	 */
	private static final String FACEBOOK_MARKER = "acebook";

		
	/**
	 * Trophy edge in dp, turned into pixels in addAchievement by the display density and a
	 * screen-size factor.
	 */
	private final int TROPHY_SIZE_DP = 40;
	
	/**
	 * Running totals over the rows added since the last response; the response handler zeroes them
	 * before it rebuilds the list.
	 */
	private int totalPoints = 0;
	private int earnedPoints = 0;
	private int totalCount = 0;
	private int earnedCount = 0;
	private String userEmail;
	private String userNickname;
	/**
	 * Main-looper handler used to post UI work from callbacks; onDestroy sets it to null, and the
	 * callbacks check for that.
	 */
	private Handler handler;
	
	private ImageView userImage = null;
	
	private LinearLayout achievementsList;
	private RelativeLayout rootLayout;
	private TableLayout infoTable;
	private TextView titleView;
	private TextView earnedView;
	private TextView pointsView;
	private ProgressBar progressBar;
	private BackButton backButton;
	
	
	/**
	 * Status text of the latest header row. Headers follow server order, so a status that
	 * reappears after a different one gets a second header.
	 */
	private String currentHeader = null;
	
	private ImageCallback imageCallback = new ImageCallback();
	private ProfilePictureLoader imageLoader = null;

	private final NoOpClickListener clickListener = new NoOpClickListener();

	/**
	 * Closes the screen when the saved email or password is missing; getString defaults both to an
	 * empty string.
	 */
	private void ensureLoggedIn() {
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
		
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}
	
	private void addAchievement(GameInfo achievement)
	{
		// Lines that GameInfoParser could not turn into a GameInfo arrive as null and are skipped
		// without touching the totals.
		if (achievement == null) {
			return;
		}
		
		// Skipped before any counting, so these achievements count in neither the totals nor the
		// earned figures.
		if (!AppConstants.logEnabled && achievement.getHost().contains(FACEBOOK_MARKER)) {
			return;
		}
		
		// A status change clears the header, so the block below inflates a new header row for the
		// new status.
		if (currentHeader != null && !achievement.getStatus().equals(currentHeader))
		{
			currentHeader = null;
		}
		if (currentHeader == null)
		{
			currentHeader = achievement.getStatus();
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View row = inflater.inflate(R.layout.headerlayout, null);
	        ((TextView)row.findViewById(R.id.headerText)).setText(currentHeader);
	        achievementsList.addView(row);
		}
		
		// The host text is shown as the description, with the one store name swapped for the
		// other.
		String hostName = achievement.getHost().replace(STORE_NAME, PLAY_STORE_NAME);
		
		// getPort supplies the point value. Every shown achievement counts toward the totals, but
		// only active ones count as earned, so one active worth 10 and one inactive worth 20 give
		// 10 of 30 points and 1 of 2 earned.
		if(achievement.isActive())
		{
			earnedPoints += achievement.getPort();
			earnedCount++;
		}
		totalCount++;
		totalPoints += achievement.getPort();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row = inflater.inflate(R.layout.achievementlayout, null);
		
		ImageView trophyImage = (ImageView)row.findViewById(R.id.trophy);
		ViewGroup.LayoutParams trophyParams = trophyImage.getLayoutParams();
		// Tablets scale the trophy by 1.2 and other large screens by 1.1; at density 2.0 a tablet
		// gets 40 × 2.0 × 1.2 = 96 px, and the int cast truncates any fraction.
		double factor = 1.0;
		
		if (AppUtils.isTablet(this)) {
			factor = 1.2;
		} else if (AppUtils.isLargeScreen(getApplicationContext())){
			factor = 1.1;
		}

		trophyParams.height = (int) ((MenuViewFactory.getDisplayMetrics(this).density * TROPHY_SIZE_DP) * factor);
		trophyParams.width = (int) ((MenuViewFactory.getDisplayMetrics(this).density * TROPHY_SIZE_DP) * factor);

		trophyImage.setLayoutParams(trophyParams);
		trophyImage.requestLayout();

		trophyImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "trophy"));

		((TextView)row.findViewById(R.id.title)).setText(achievement.getName());
		((TextView)row.findViewById(R.id.points)).setText(String.format(getString(R.string.achievements_point), achievement.getPort()));
		((TextView)row.findViewById(R.id.description)).setText(hostName);
		
		String checkImage = achievement.isActive() ? "check" : "check_square";
		ImageView imageView = (ImageView)row.findViewById(R.id.checkImage);
		imageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), checkImage));
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// The check image uses a fixed 40 dp with no screen-size factor, so density 1.5 gives 60
		// px.
		params.height = (int)(40 * MenuViewFactory.getDisplayMetrics(this).density);
		params.width = (int)(40 * MenuViewFactory.getDisplayMetrics(this).density);
		
		// An unearned like achievement becomes a link to the app's store page only when the viewed
		// profile's email equals the logged-in one, so rows in other users' lists get no click
		// handler here.
		if(achievement.getName().contains(LIKE_TEXT) && !achievement.isActive())
		{
			if(userEmail.equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "")))
			{
				row.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld"));
						startActivity(browserIntent);
						recordAction("Rate");
					}
					
				});
			}
		}
		else if (AppConstants.logEnabled && achievement.isActive() && userEmail.equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""))) {
			// Earned achievements on the user's own list, with logging on, carry their GameInfo as
			// a tag and the empty listener.
			row.setTag(achievement);
			row.setOnClickListener(clickListener);
		}
		achievementsList.addView(row);
	}
	
	
	/**
	 * The allow_http preference defaults to false. onResponse does nothing; the achievement text
	 * is delivered through onFailure.
	 */
	private void loadAchievements(String email)
	{
		ServerRequests2.loadUserAchievements(this, email, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("allow_http", false), new ResponseListener()
				{
					@Override
					public void onResponse(ServerException ex) {
						
					}

					@Override
					public void onFailure(final String response) {
						
						// Read once into a local, because onDestroy may null the field between the
						// check and the post.
						Handler currentHandler = handler;
						if (currentHandler == null) {
							return;
						}
						currentHandler.post(new Runnable(){

							public void run() {
								// The activity may have been destroyed after the post, and its
								// views are then null.
								if (achievementsList == null) {
									return;
								}
								// Clears old rows and totals before adding the new ones.
								achievementsList.removeAllViews();
								currentHeader = null;
								totalPoints = 0;
								earnedPoints = 0;
								totalCount = 0;
								earnedCount = 0;
								if(AppConstants.debugEnabled)
								{
									Log.d(LOG_TAG, response);
								}

								// One achievement per line, added in server order, which decides
								// the header grouping.
								String[] records = response.split("\\n");
								for(int i=0; i < records.length; i++)
								{
									addAchievement(GameInfoParser.parse(records[i]));
								}
								
								
								earnedView.setText(String.format(getString(R.string.achievements_format), earnedCount, totalCount));
								pointsView.setText(String.format(getString(R.string.achievements_format), earnedPoints, totalPoints));
								// Max is set before progress because setProgress clamps to the
								// current max.
								progressBar.setMax(totalPoints);
								progressBar.setProgress(earnedPoints);
								
								// Color 0 is fully transparent, which clears the layout's
								// background once the list is filled.
								rootLayout.setBackgroundColor(0);
							}
							
						});
						
					}
			});

	}
	
	/**
	 * Must run before loadAchievements and any use of titleView, since it assigns every view field
	 * those read.
	 */
	private void initViews()
	{
		setContentView(R.layout.achievements);
		
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		infoTable = (TableLayout) findViewById(R.id.informationTable);
		titleView = (TextView)findViewById(R.id.achievements_title);
		achievementsList = (LinearLayout)findViewById(R.id.achievements);
		earnedView = (TextView)findViewById(R.id.achievements_earned);
		pointsView = (TextView)findViewById(R.id.achievements_points);
		userImage = (ImageView)findViewById(R.id.userImage);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		backButton = (BackButton)findViewById(R.id.backButton);
		backButton.attach(this);
	}
	
	/**
	 * Reports the named action to the server with the saved email and password; the rate link
	 * passes "Rate".
	 */
	private void recordAction(String achievement)
	{
		ServerRequests.saveAchievement(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getString("email", ""), 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getString("password", ""), achievement);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no user to show, so the screen closes before any view is built.
		if (bundle == null) {
			finish();
			return;
		}

		// Created before loadAchievements so the response callback has a handler to post to.
		handler = new Handler(Looper.getMainLooper());
		initViews();	
		
		userEmail = bundle.getString("USER_EMAIL");
		userNickname = bundle.getString("USER_NICKNAME");
		
		titleView.setText(userNickname);
		loadAchievements(userEmail);

		imageLoader = new ProfilePictureLoader(this, imageCallback);
		
		// Shows a cached picture at once, or the default user drawable; ImageCallback replaces it
		// when loading completes.
		Bitmap bitmap = imageLoader.getProfilePicture(userEmail);
		if (bitmap != null) {
			userImage.setImageBitmap(bitmap);
		} else {
			userImage.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (backButton != null) {
			backButton.detach();
		}
		
		// Drawables are unbound from the view tree, and the shared DrawableCache singleton is
		// emptied.
		AppUtils.unbindDrawables(findViewById(R.id.relativeLayout));
		DrawableCache.getInstance().clearCache();
		backButton = null;

		if (achievementsList != null) {
			achievementsList.removeAllViews();
		}
		
		// Nulling these makes pending callbacks reach their null checks and return.
		titleView = null;
		achievementsList = null;
		earnedView = null;
		pointsView = null;
		progressBar = null;
		infoTable = null;
		handler = null;
		userNickname = null;
		userEmail = null;
		userImage = null;
		rootLayout = null;
	}
	
	/**
	 * Runs after onCreate and onStart when state was saved, so it requests the list a second time
	 * from the saved email and nickname; each response clears and rebuilds the rows.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		handler = new Handler(Looper.getMainLooper());
		userEmail = savedInstanceState.getString("USER_EMAIL");
		userNickname = savedInstanceState.getString("USER_NICKNAME");
		titleView.setText(userNickname);
		loadAchievements(userEmail);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("USER_EMAIL", userEmail);
		outState.putString("USER_NICKNAME", userNickname);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Skipped when onCreate has already called finish, for example because the extras were
		// missing.
		if (!isFinishing()) {
			ensureLoggedIn();
		}
	}

	/**
	 * Applies a finished profile-picture load on the main thread, reading the bitmap from
	 * BitmapCache by the email's cache key; only the displayed user's picture is applied.
	 */
	private class ImageCallback implements ProfilePictureLoader.ProfileLoadListener {

		@Override
		public void onSuccess(final String email) {
			// Loads that finish after the screen closes, or after onDestroy has cleared the
			// handler, are dropped.
			if (isFinishing()) {
				return;
			}

			if (handler == null) {
				return;
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(AchievementsActivity.this);
					Bitmap profilePicture = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(email));
					// Picture size is 50 dp times 1.2, 1.3 on large screens or 1.4 on tablets;
					// density 3.0 on a large screen gives 50 × 3.0 × 1.3 = 195 px.
					double factor = 1.2;
					if (AppUtils.isTablet((Context) AchievementsActivity.this)) {
						factor = 1.4;
					} else if (AppUtils.isLargeScreen(getApplicationContext())){
						factor = 1.3;
					}
					
					if (email.equals(userEmail)) {						
						ViewGroup.LayoutParams params = userImage.getLayoutParams();
						params.height = (int)((50 * metrics.density) * factor);
						params.width = (int)((50 * metrics.density) * factor);
						userImage.setLayoutParams(params);
						if (profilePicture != null) {
							userImage.setImageBitmap(profilePicture);
						} else {
							userImage.setImageDrawable(DrawableCache.getInstance().getDrawable(AchievementsActivity.this, "user"));
						}
						userImage.requestFocus();
					} 
				}
				
			});
		}

		/**
		 * On failure the picture set in onCreate stays.
		 */
		@Override
		public void onFailure(String error) {
			
		}
	}

	private class NoOpClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
		}
		
	}
}
