/*
 * Shows the signed-in player's friends as tappable rows and acts on a tapped friend according to
 * the FROM_ACTIVITY extra: it can send a game invite, delete the friend, or open pair statistics.
 * The list is fetched from the server on every onStart. Each line of the reply becomes a
 * PlayerSummary stored as its row's tag, which both the click listener and the avatar listener
 * read back. Server replies come in on network callbacks and are posted to main-looper handlers
 * before touching views. onDestroy nulls the handlers and list so that late loadFriends callbacks
 * return early.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;

public class FriendsActivity extends Activity {
	
	private LinearLayout friendsList;
	private BackButton backButton;
	private BackButton findButton;
	private RelativeLayout relativeLayout;
	/**
	 * Null when the activity was started without extras; FriendClickListener then shows no dialog
	 * at all.
	 */
	private String fromActivity = null;
	
	private Handler updateHandler;
	private Handler mainHandler;

	/**
	 * Offers a three-button dialog: import friends, open the find-player screen with fromActivity
	 * passed along so that screen knows the same caller, or cancel.
	 */
	private class FindFriendsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(FriendsActivity.this);
			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(getString(R.string.friends));
			
			alert.setMessage(getString(R.string.import_or_find_friends));
			
			alert.setPositiveButton(getString(R.string.import_friends), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					importFriends();
				}
			});
			
			alert.setNeutralButton(getString(R.string.find_new_friend), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("com.ralnovio.seabattleworld.activity.FIND_PLAYER");
					intent.putExtra("FROM_ACTIVITY", fromActivity);
					startActivity(intent);
				}
			});
			
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Passed to avatarLoader in onCreate, so picture arrivals for listed emails reach this
	 * listener.
	 */
	private AvatarUpdateListener friendsListener = new AvatarUpdateListener();
	private ProfilePictureLoader avatarLoader = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.fromActivity = extras.getString("FROM_ACTIVITY");
		}
		
		initViews();
		
		mainHandler = new Handler(Looper.getMainLooper());
		// Separate from mainHandler but on the same main looper, so avatar redraws and list
		// rebuilds run in posting order on the UI thread.
		updateHandler = new Handler(Looper.getMainLooper());
		avatarLoader = new ProfilePictureLoader(this, friendsListener);
	}
	
	private void finishIfNotLoggedIn() {
		String email = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("password", "");
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			finishIfNotLoggedIn();
		}
		// Runs on every start, not just the first, so coming back from the find-player screen
		// refetches and rebuilds the list.
		loadFriends();
	}
	
	/**
	 * Picks the action from fromActivity. "newgame_friend" confirms an invite by email, "settings"
	 * confirms deletion by player id, and "pair_stats_friends" opens statistics straight away with
	 * no dialog. Any other value, or null, does nothing.
	 */
	private class FriendClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag was set by addFriendView, so every row click carries that row's parsed
			// summary.
			final PlayerSummary summary = (PlayerSummary) v.getTag();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(FriendsActivity.this);
			alert.setIcon(R.mipmap.ic_launcher);
			String title = null;
			if (fromActivity != null) {
				// see who opened this activity and make a decision on what type of alert to create
				if (fromActivity.equals("newgame_friend")) {
					title = getString(R.string.invite);
					String buttonText = getString(R.string.ok);
					String message = String.format(getString(R.string.invite_player_to_a_game_of_seabattle), summary.getName());
					alert.setTitle(title);
					alert.setMessage(message);
					alert.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (fromActivity != null) {
								inviteFriend(summary.getEmail());
							}
						}
					});
				}
				else if (fromActivity.equals("settings")) {
					title = getString(R.string.delete_friend);
					String message = String.format(getString(R.string.would_you_like_to_delete_player), summary.getName());
					alert.setTitle(title);
					alert.setMessage(message);
					alert.setPositiveButton(title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (fromActivity != null) {
								deleteFriend(summary.getPlayerId());
							}
						}
					});
				}
				else if (fromActivity.equals("pair_stats_friends")) {
					Intent intent = new Intent("com.ralnovio.seabattleworld.activity.PAIR_STATISTICS");
					intent.putExtra("USER_EMAIL", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
					intent.putExtra("USER_NICKNAME", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));
					intent.putExtra("opponentEmail", summary.getEmail());
					intent.putExtra("opponentName", summary.getName());
					startActivity(intent);
					return;
				}
				else {
					return;
				}
				// Reached only by the invite and delete branches; the other branches return before
				// a dialog is built.
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
			}
		}
	}
	
	/**
	 * The id is sent as its decimal string, e.g. 42 becomes "42". Whatever the server replies, the
	 * list is reloaded so the deleted row disappears. The reply is delivered through onFailure's
	 * string, and onResponse is left empty.
	 */
	private void deleteFriend(int fplayerid) {
		String email_from = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("password", "");
		ServerRequests2.deleteFriend(this, email_from, password, Integer.toString(fplayerid), new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {

			}
			@Override
			public void onFailure(final String response) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadFriends();
					}
				});
			}
		});
	}
	
	/**
	 * Null summaries are skipped, so lines the parser rejects add no row.
	 */
	private void addFriendView(PlayerSummary playerSummary) {
		if (playerSummary == null) {
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View relativeLayout = inflater.inflate(R.layout.friendlayout, null);
		ImageView image = (ImageView) relativeLayout.findViewById(R.id.image);
		
		ViewGroup.LayoutParams params = image.getLayoutParams();
		double factor = 1.0;
		if (AppUtils.isLargeScreen(this)) {
			factor = 1.2;
		}
		else if (AppUtils.isMediumScreen(getApplicationContext())) {
			factor = 1.1;
		}
		// Side is 60 dp scaled by screen class: with density 2.0, large gives 60*2.0*1.2 = 144 px,
		// medium 132 px, otherwise 120 px. AvatarUpdateListener applies the same formula so a
		// redrawn row keeps its size.
		params.height = (int) ((double) (60 * MenuViewFactory.getDisplayMetrics(this).density) * factor);
		params.width = (int) ((double) (60 * MenuViewFactory.getDisplayMetrics(this).density) * factor);
		image.setLayoutParams(params);
		image.requestLayout();
		
		// If no picture is ready yet, the default "user" drawable is shown; the loader was built
		// with friendsListener, which redraws this row when a picture for the email arrives.
		Bitmap bitmap = avatarLoader.getProfilePicture(playerSummary.getEmail());
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
		else {
			Drawable drawable = DrawableCache.getInstance().getDrawable(this, "user");
			image.setImageDrawable(drawable);
		}
		
		TextView nick = (TextView) relativeLayout.findViewById(R.id.nickname);
		TextView country = (TextView) relativeLayout.findViewById(R.id.title);
		nick.setText(playerSummary.getName());
		country.setText(playerSummary.getCountryCode());
		relativeLayout.setOnClickListener(new FriendClickListener());
		// The tag is the link between the row and its player: clicks and avatar updates both find
		// the summary through it.
		relativeLayout.setTag(playerSummary);
		friendsList.addView(relativeLayout);
	}
	
	/**
	 * The server's reply string picks the outcome. "1" shows a sent toast and closes the screen,
	 * "2" reports an unknown player, and "4" says no more games can be started. Any other reply
	 * shows nothing.
	 */
	private void inviteFriend(String email) {
		String myemail = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("password", "");
		ServerRequests.sendInvitation(this, myemail, password, email, new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {

			}
			@Override
			public void onFailure(final String response) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The reply can arrive after the user left; showing a dialog on a
						// finishing activity is avoided here.
						if (isFinishing()) {
							return;
						}
						if (response.equals("1")) {
							AppUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
							FriendsActivity.this.finish();
						}
						else if (response.equals("2")) {
							AppUtils.showMessageDialog(FriendsActivity.this, "Unknown Player", "Could not find information about the other player.");
						}
						else if (response.equals("4")) {
							AppUtils.showMessageDialog(FriendsActivity.this, getString(R.string.invite), getString(R.string.you_cannot_start_anymore_games));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Only the email and the "allow_http" preference (default false) are sent, not the password.
	 * The full reply replaces the list: all rows are removed first, then one row is added per
	 * newline-separated line.
	 */
	private void loadFriends() {
		String email = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("email", "");
		ServerRequests2.getFriends(FriendsActivity.this, email, PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this.getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {

			}
			@Override
			public void onFailure(final String response) {
				// mainHandler is read once into a local because onDestroy may null the field; a
				// callback after destruction then posts nothing.
				Handler handler = mainHandler;
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// friendsList is null after onDestroy, so a rebuild queued just before
						// destruction stops here.
						if (friendsList == null) {
							return;
						}
						friendsList.removeAllViews();
						String[] friends = response.split("\\n");
						for (int i = 0;i < friends.length; i++) {
							PlayerSummary playerSummary = PlayerSummaryFactory.parsePlayerSummary(friends[i]);
							addFriendView(playerSummary);
						}
					}
				});
			}
		});
	}
	
	/**
	 * The server's reply is the friend list after importing. It is rebuilt like loadFriends, but
	 * an empty reply skips parsing entirely, leaving the list empty.
	 */
	private void importFriends() {
		String email_from = PreferenceManager.getDefaultSharedPreferences(FriendsActivity.this).getString("email", "");
		ServerRequests2.importFriends(FriendsActivity.this, email_from, new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {

			}
			@Override
			public void onFailure(final String response) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Captured before removeAllViews, because the old row count is the
						// baseline for how many friends the import added.
						int countBefore = friendsList.getChildCount();
						friendsList.removeAllViews();
						int count = 0;
						if (!response.equals("")) {
							String[] friends = response.split("\\n");
							for (int i = 0;i < friends.length; i++) {
								PlayerSummary playerSummary = PlayerSummaryFactory.parsePlayerSummary(friends[i]);
								addFriendView(playerSummary);
								if (playerSummary != null) {
									count++;
								}
							}
						}
						// Only lines that add a row are counted. For example, 5 rows before and 8
						// rows added reports 3. The reported number is never below zero.
						int realCount = Math.max(0, count - countBefore);
						String formatted_success = getString(R.string.num_of_friends_was_imported);
						final String success = String.format(formatted_success, realCount);
						AppUtils.showMessageDialog(FriendsActivity.this, getString(R.string.friends_added), success);
					}
				});
			}
		});
	}
	
	private void initViews() {
		setContentView(R.layout.friends);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		friendsList = (LinearLayout) findViewById(R.id.friendsList);
		backButton = (BackButton) findViewById(R.id.backButton);
		if (fromActivity != null) {
			if (fromActivity.equals("settings")) {
			}
		}
		backButton.attach(this);

		findButton = (BackButton) findViewById(R.id.findButton);
		findButton.setOnClickListener(new FindFriendsClickListener());
	}
	
	/**
	 * Loader failures are ignored, so a row keeps its default picture.
	 */
	private class AvatarUpdateListener implements ProfilePictureLoader.ProfileLoadListener {
		@Override
		public void onFailure(String message2) {
		}
		@Override
		public void onSuccess(final String email) {
			// Checked here on the loader's thread and again inside the runnable, because the
			// activity may begin finishing between posting and running.
			if (isFinishing()) {
				return;
			}
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(FriendsActivity.this);
					if (friendsList == null) {
						return;
					}
					// Rows are matched by the email in their tag. The loop stops at the first
					// match, so if two rows share an email only the first is refreshed.
					for (int n = 0;n < friendsList.getChildCount();n++) {
						View v = friendsList.getChildAt(n);
						PlayerSummary playerSummary = (PlayerSummary) v.getTag();
						if (playerSummary != null && playerSummary.getEmail().equals(email)) {
							ImageView imageView = (ImageView) v.findViewById(R.id.image);
							if (imageView != null) {
								ViewGroup.LayoutParams params = imageView.getLayoutParams();
								double factor = 1.0;
								if (AppUtils.isLargeScreen((Context) FriendsActivity.this)) {
									factor = 1.2;
								}
								else if (AppUtils.isMediumScreen(getApplicationContext())) {
									factor = 1.1;
								}
								params.height = (int) ((double) (60 * metrics.density) * factor);
								params.width = (int) ((double) (60 * metrics.density) * factor);
								imageView.setLayoutParams(params);
								// The picture is read from the shared BitmapCache under
								// AppUtils.getPictureCacheKey(email), not passed in. If the entry
								// is gone, the default "user" drawable is shown instead.
								Bitmap bitmap = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(email));
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
								else {
									Drawable drawable = DrawableCache.getInstance().getDrawable(FriendsActivity.this, "user");
									imageView.setImageDrawable(drawable);
								}
								imageView.requestFocus();
							}
							break;
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.detach();
		}
		// Both caches are process-wide singletons, so clearing them here also drops entries any
		// other screen was using.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(relativeLayout);
		backButton = null;
		findButton = null;
		if (friendsList != null) {
			friendsList.removeAllViews();
		}
		friendsList = null;
		avatarLoader = null;
		// Nulling the handlers and listener is what the null checks in loadFriends and
		// AvatarUpdateListener rely on after destruction.
		friendsListener = null;
		updateHandler = null;
		mainHandler = null;
		relativeLayout = null;
	}
}
