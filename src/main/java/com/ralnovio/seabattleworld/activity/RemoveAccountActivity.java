/*
 * Lets the signed-in user delete their account after a confirmation dialog, then wipes local data
 * and restarts the app. initViews builds the screen and wires the remove button. Its click shows a
 * dialog whose cancel path closes the screen and whose confirm path sends the stored email and
 * password to ServerRequests2.removeAccount. The local wipe runs in that request's onFailure
 * callback: it clears preferences, saved files, the image cache, chat history and the Firebase
 * instance ID in turn, then starts the launch activity in a fresh task.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.storage.ChatHistoryStore;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.FileStore;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.io.IOException;

public class RemoveAccountActivity extends Activity {

	private static final String TAG = RemoveAccountActivity.class
			.getSimpleName();

	private LayoutInflater layoutInflater;

	private RelativeLayout rootLayout;
	private BackButton backButton;

	private TextView infoText;
	private Button removeButton;

	private void initViews() {
		setContentView(R.layout.removeaccount);

		rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		infoText = (TextView) findViewById(R.id.remove_account_info);
		removeButton = (Button) findViewById(R.id.remove_account);
		removeButton.setOnClickListener(new DeleteAccountClickListener());
		// Both views are sized to 90% of the screen width, e.g. 1080 px wide gives 972 px; the int
		// cast truncates any fraction.
		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
		MenuViewFactory.setRelativeTextViewWidth(infoText,
				(int) (metrics.widthPixels * 0.90));
		MenuViewFactory.setRelativeTextViewWidth(removeButton,
				(int) (metrics.widthPixels * 0.90));

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.detach();
		}
		AppUtils.unbindDrawables(rootLayout);
		backButton = null;
		rootLayout = null;
	}

	private class DeleteAccountClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// onCancel also calls finish, so declining leaves this screen instead of returning to
			// the remove button.
			AppUtils
					.showConfirmDialog(RemoveAccountActivity.this,
							"Are you really sure that you would like to remove your Acme Play account? Your data will be removed and all Acme Play apps included Yatzy World, Reversi World, Sea Battle World & Train Words will become inaccessible until you create a new account.",
							"Remove Account", "Cancel",
							new AppUtils.DialogCallback() {

								@Override
								public void onCancel() {
									finish();
									
								}

								@Override
								public void onComplete() {
									// Credentials are read from default preferences when the user
									// confirms; an absent key is sent as an empty string.
									ServerRequests2.removeAccount(
											RemoveAccountActivity.this,
											PreferenceManager
													.getDefaultSharedPreferences(
															getApplicationContext())
													.getString("email", ""),
											PreferenceManager
													.getDefaultSharedPreferences(
															getApplicationContext())
													.getString("password", ""),
											new ResponseListener() {

												@Override
												public void onResponse(
														ServerException exception) {

												}

												@Override
												public void onFailure(
														String response) {
													// Preferences are cleared first, which empties the
													// stored email and password that other screens
													// check, such as checkCredentials in
													// RankingsSubMenuActivity; commit writes them before
													// the steps below run.
													SharedPreferences.Editor edit = PreferenceManager
															.getDefaultSharedPreferences(
																	getApplicationContext())
															.edit();
													edit.clear();
													edit.commit();
													AppUtils
															.showMessageDialog(RemoveAccountActivity.this,
																	"You have been removed!",
																	"The stored data has been removed");
													// clear saved game files.
													if (AppConstants.debugEnabled) {
														Log.d(TAG,
																"clear files");
													}
													// Each cleanup step has its own try/catch, so a
													// failure in one is logged only in debug builds and
													// does not stop the later steps or the restart.
													try {
														FileStore fs = new FileStore();
														fs.deleteFile(
																getApplicationContext(),
																"gameList");
													} catch (Exception e) {
														if (AppConstants.debugEnabled) {
															Log.d(TAG,
																	e.getLocalizedMessage());
														}
													}
													try {
														FileStore fs = new FileStore();
														fs.deleteRecursively(getApplicationContext()
																.getFilesDir());
													} catch (Exception e) {
														if (AppConstants.debugEnabled) {
															Log.d(TAG,
																	e.getLocalizedMessage());
														}
													}
													if (AppConstants.debugEnabled) {
														Log.d(TAG,
																"clear profile images");
													}
													// clear profile images.
													try {
														// Drops the profile images held by the BitmapCache
														// singleton.
														BitmapCache.getInstance()
																.clearCache();
													} catch (Exception e) {
														if (AppConstants.debugEnabled) {
															Log.d(TAG,
																	e.getLocalizedMessage());
														}
													}
													if (AppConstants.debugEnabled) {
														Log.d(TAG,
																"clear chat");
													}
													// clear chat.
													try {
														new ChatHistoryStore(
																getApplicationContext())
																.clearHistory();
													} catch (Exception e) {
														if (AppConstants.debugEnabled) {
															Log.d(TAG,
																	e.getLocalizedMessage());
														}
													}

													try {
														// deleteInstanceId declares IOException, which is
														// caught and logged like the other steps.
														FirebaseInstanceId
																.getInstance()
																.deleteInstanceId();
													} catch (IOException e) {
														if (AppConstants.debugEnabled) {
															Log.d(TAG,
																	e.getLocalizedMessage());
														}
													}

													// The launch intent for this package is started with
													// CLEAR_TASK and NEW_TASK, so activities already on
													// the back stack are removed and the app starts over
													// in a fresh task.
													Intent mStartActivity = RemoveAccountActivity.this
															.getBaseContext()
															.getPackageManager()
															.getLaunchIntentForPackage(
																	RemoveAccountActivity.this
																			.getBaseContext()
																			.getPackageName());
													mStartActivity
															.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													mStartActivity
															.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
													mStartActivity
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(mStartActivity);

													// Closes this screen after the restart intent is
													// sent.
													finish();

												}
											});

								}
							});

		}
	};
}
