/*
 * Runs a two-person chat screen. onCreate reads both parties' identities from intent extras and
 * preferences, loads locally stored history into the in-memory messages list, and builds the row
 * views from it. While resumed, a Timer fires every 10 seconds and, on the main thread, asks the
 * server whether the other player allows chat. A reply of "0" disables input and stops polling;
 * any other reply enables input and fetches new messages. Sent and received messages are stored
 * under the other player's email, appended to messages, and the whole list is re-sorted and
 * redrawn, with server replies reaching the UI through postIfAlive.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.CounterStore;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.chat.ChatMessage;
import com.ralnovio.seabattleworld.chat.ChatMessageFactory;
import com.ralnovio.seabattleworld.chat.ChatMessageTimeComparator;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.storage.ChatHistoryStore;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DateUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Facade to Chat
 */

public class ChatActivity extends Activity {

	private static final String TAG = ChatActivity.class
			.getSimpleName();

	/**
	 * Upper bound checked in submitMessageInput: a 161-character entry is rejected with a toast
	 * that shows 160.
	 */
	private static final int MAX_MESSAGE_LENGTH = 160;

	private BackButton backButton;

	private TextView nicknameView;

	private EditText messageInput;
	private Button clearButton;
	private Button sendButton;

	private ScrollView scrollView;

	private LinearLayout messageListLayout;

	/**
	 * Obtained in initViews; both row builders use it, so they must not run before initViews.
	 */
	private LayoutInflater inflater;

	/**
	 * Ourselves
	 */
	private String userEmail;
	private String userNickname;

	/**
	 * Other party
	 */
	private String otherEmail;

	private String otherNickname;

	/**
	 * Id for remote API
	 */
	private String otherId;
	/**
	 * Sent with fetch requests as our own id; taken from the "messageFromID" extra.
	 */
	private String myId;

	private RelativeLayout rootLayout;

	private DisplayMetrics displayMetrics;

	/**
	 * History store keyed by otherEmail; created in onCreate after the views and released in
	 * onDestroy.
	 */
	private ChatHistoryStore chatHistory;

	/**
	 * Source of the list UI: refreshMessageList sorts it in place by ChatMessageTimeComparator and
	 * recreates one row per entry.
	 */
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

	/**
	 * Main-looper handler used by postIfAlive and AvatarListener; onDestroy sets it to null, which
	 * postIfAlive treats as the signal to drop late server callbacks.
	 */
	private Handler mainHandler;

	/**
	 * Recreated in each onResume and cancelled in onPause, in onDestroy, or when the server
	 * reports chat disabled.
	 */
	private Timer pollTimer;
	private TimerTask pollTask;

	private AvatarListener avatarListener = new AvatarListener();

	private ProfilePictureLoader avatarLoader = null;

	/**
	 * Set by onPause and cleared by onResume; a poll tick that was already posted when the
	 * activity paused sees it and skips the server call.
	 */
	private boolean paused = false;

	/**
	 * Read from the "gameID" extra; zero makes onCreate call finish.
	 */
	private int gameId;

	/**
	 * Receives notice that an avatar for an email is available and redraws the avatar of the rows
	 * tagged with that email.
	 */
	private class AvatarListener implements
			ProfilePictureLoader.ProfileLoadListener {

		@Override
		public void onSuccess(final String email) {
			if (isFinishing()) {
				return;
			}
			// The callback may arrive off the main thread, so the view work is posted to
			// mainHandler and the finishing check is repeated inside.
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					final DisplayMetrics metrics = MenuViewFactory
							.getDisplayMetrics(ChatActivity.this);
					if (messageListLayout == null) {
						return;
					}
					// Rows are matched by the email set as their tag in createOwnMessageView and
					// createOtherMessageView. Every matching row is updated.
					for (int i = 0; i < messageListLayout.getChildCount(); ++i) {
						final View childView = messageListLayout.getChildAt(i);
						final String tag = (String) childView.getTag();
						if (tag == null || !tag.equals(email)) {
							continue;
						} else {
							final ImageView iv = (ImageView) childView
									.findViewById(R.id.playerimage);
							if (iv == null) {
								// Stops scanning entirely at the first tagged row that lacks an
								// avatar view, so later rows are left unchanged.
								break;
							}
							final ViewGroup.LayoutParams params = iv.getLayoutParams();
							double scaleFactor = 1.0;
							if (AppUtils.isTablet(ChatActivity.this)) {
								scaleFactor = 1.2;
							} else if (AppUtils
									.isLargeScreen(getApplicationContext())) {
								scaleFactor = 1.1;
							}
							// Size is 45 dp scaled by device class: a tablet at density 2.0 gets
							// (int)(45 × 2.0 × 1.2) = 108 px, while an ordinary phone at density
							// 3.0 gets 135 px.
							params.height = (int) (45.0f * metrics.density * scaleFactor);
							params.width = (int) (45.0f * metrics.density * scaleFactor);
							iv.setLayoutParams(params);
							// Reads the bitmap straight from the shared BitmapCache rather than
							// through the loader; a cache miss falls back to the generic "user"
							// drawable.
							final Bitmap image = BitmapCache.getInstance()
									.getFromCache(AppUtils.getPictureCacheKey(email));
							if (image != null) {
								iv.setImageBitmap(image);
							} else {
								iv.setImageDrawable(DrawableCache.getInstance()
										.getDrawable(ChatActivity.this, "user"));
							}
							iv.requestFocus();
							continue;
						}
					}
				}
			});
		}

		@Override
		public void onFailure(String message) {
		}
	}

	/**
	 * Clearing asks for confirmation. Only the positive button wipes the stored history for
	 * otherEmail, the in-memory list and the displayed rows; cancel leaves all three.
	 */
	private class ClearClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
			builder
					.setTitle(R.string.sea_battle_world)
					.setIcon(R.mipmap.ic_launcher)
					.setMessage(R.string.are_you_sure_you_want_to_clear)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.clear,
							new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog,
											final int whichButton) {
							clearStoredMessages();
							messages.clear();
							messageListLayout.removeAllViews();
						}
					}).show();
		}
	}

	private class SendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			submitMessageInput();
		}
	}

	/**
	 * Builds a right-aligned row for a message we sent: a timestamp label, our avatar or the
	 * generic "user" drawable when the loader returns null, and the text as multi-line content.
	 * The row is tagged with userEmail so AvatarListener can refresh its image later.
	 */
	private View createOwnMessageView(ChatMessage msg) {
		final View messageView = inflater
				.inflate(R.layout.chat_message_right, null);
		TextView tv = (TextView) messageView.findViewById(R.id.timestamp);
		final String ownMsg = String.format(getString(R.string.your_nick_and_date),
				DateUtils.formatTime(msg.getTimestamp()));
		tv.setText(ownMsg);
		final ImageView iv = (ImageView) messageView
				.findViewById(R.id.playerimage);
		final Bitmap image = avatarLoader.getProfilePicture(
				AppUtils.getPictureCacheKey(userEmail));
		if (image != null) {
			iv.setImageBitmap(image);
		} else {
			iv.setImageDrawable(DrawableCache.getInstance().getDrawable(
					ChatActivity.this, "user"));
		}
		final ViewGroup.LayoutParams params = iv.getLayoutParams();
		// Fixed 45 dp avatar with no device scaling (90 px at density 2.0); AvatarListener later
		// resizes matching rows with its scale factor.
		params.height = (int) (45.0f * displayMetrics.density);
		params.width = (int) (45.0f * displayMetrics.density);
		iv.setLayoutParams(params);
		iv.requestFocus();
		final TextView messageContent = (TextView) messageView
				.findViewById(R.id.message);
		messageContent.setSingleLine(false);
		messageContent.setText(msg.getText());
		messageContent.requestFocus();
		messageView.setTag(userEmail);
		return messageView;
	}

	/**
	 * Same construction as createOwnMessageView, but with the left-aligned layout, the other
	 * player's nickname in the label, their avatar, and otherEmail as the tag.
	 */
	private View createOtherMessageView(ChatMessage msg) {
		final View messageView = inflater.inflate(R.layout.chat_message_left,
				null);
		TextView tv = (TextView) messageView.findViewById(R.id.timestamp);

		final String msgPrefix = String.format(getString(R.string.other_nick_and_date),
				otherNickname,
				DateUtils.formatTime(msg.getTimestamp()));
		tv.setText(msgPrefix);
		final ImageView iv = (ImageView) messageView
				.findViewById(R.id.playerimage);
		final Bitmap image = avatarLoader.getProfilePicture(
				AppUtils.getPictureCacheKey(otherEmail));
		if (image != null) {
			iv.setImageBitmap(image);
		} else {
			iv.setImageDrawable(DrawableCache.getInstance().getDrawable(
					ChatActivity.this, "user"));
		}
		final ViewGroup.LayoutParams params = iv.getLayoutParams();
		params.height = (int) (45.0f * displayMetrics.density);
		params.width = (int) (45.0f * displayMetrics.density);
		iv.setLayoutParams(params);
		iv.requestFocus();
		final TextView messageContent = (TextView) messageView
				.findViewById(R.id.message);
		messageContent.setSingleLine(false);
		messageContent.setText(msg.getText());
		messageContent.requestFocus();
		messageView.setTag(otherEmail);
		return messageView;
	}

	/**
	 * Sends the text to the server and records it locally once the string reply arrives; the empty
	 * onResponse means nothing is shown or stored on a ServerException.
	 */
	private void sendMessage(final String message) {

		ServerRequests2.sendMessage(ChatActivity.this, userEmail,
				otherId, otherEmail, message, new ResponseListener() {

			@Override
			public void onFailure(String response) {

				postIfAlive(new Runnable() {

					@Override
					public void run() {

						AppUtils.showToast(ChatActivity.this.getApplicationContext(),
								getString(R.string.message_sent));
						// The local copy is built by encoding the fields with the current
						// date-time and parsing that string back, which gives a ChatMessage in the
						// same form as fetched ones.
						final String msgStr = ChatMessageFactory.encode(userEmail,
								userNickname, otherEmail, otherNickname,
								DateUtils.formatNowDateTime(),
								message);
						final ChatMessage msg = ChatMessageFactory.parse(msgStr);
						storeMessage(msg);
						messages.add(msg);
						messageListLayout.removeAllViews();
						refreshMessageList();
						// The input is cleared only after the server replies, so the text stays in
						// the box while the request is pending.
						messageInput.setText("");
					}
				});

			}

			@Override
			public void onResponse(ServerException e) {
			}

		});
	}

	/**
	 * Runs on each poll tick and passes the "allow_http" preference (default false) with the
	 * request; the reply decides whether the screen accepts input.
	 */
	private void checkChatEnabled() {
		ServerRequests2.checkChatEnabled(ChatActivity.this,
				otherId, otherEmail, PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean(
								"allow_http", false),
				new ResponseListener() {

					@Override
					public void onFailure(final String response) {

						postIfAlive(new Runnable() {

							@Override
							public void run() {

								// A reply of exactly "0" disables input and stops the poll timer,
								// so polling starts again only at the next onResume.
								if (response.equals("0")) {

									sendButton.setEnabled(false);

									messageInput.setEnabled(false);

									if (pollTask != null) {
										pollTask.cancel();
										pollTask = null;
									}

									if (pollTimer != null) {
										pollTimer.cancel();
										pollTimer.purge();
										pollTimer = null;
									}

									AppUtils.showMessageDialog(ChatActivity.this,
											getString(R.string.chat_is_disabled),
											getString(R.string.your_opponent_has_not_enable_chat));

								} else {

									// Reinstalled on every enabled poll, replacing the previous
									// listener. It submits only for actionId 0 with a key-down
									// event; because of the &&, event is never read for other
									// action ids, and returning true consumes every editor action.
									messageInput
											.setOnEditorActionListener(new TextView.OnEditorActionListener() {

												@Override
												public boolean onEditorAction(
														TextView v,
														int actionId,
														KeyEvent event) {
													if (actionId == 0
															&& event.getAction() == KeyEvent.ACTION_DOWN) {
														submitMessageInput();
													}
													return true;
												}
											});

									sendButton.setEnabled(true);
									messageInput.setEnabled(true);

									// Each enabled poll also fetches new messages, so fetching
									// happens every 10 seconds while chat stays on.
									loadRemoteMessages();

								}
							}
						});

					}

					@Override
					public void onResponse(ServerException e) {
					}

				});

	}

	/**
	 * A message whose sender is not otherEmail, including one from userEmail, is drawn as our own
	 * row.
	 */
	private void addMessageView(ChatMessage msg) {
		if (msg.getSenderEmail().equals(otherEmail)) {
			messageListLayout.addView(createOtherMessageView(msg));
		} else {
			messageListLayout.addView(createOwnMessageView(msg));
		}
		messageListLayout.requestFocus();
	}

	/**
	 * Finishes the activity when either the stored "email" or "password" preference is empty or
	 * missing; called from onStart.
	 */
	private void checkLoggedIn() {
		final String email = PreferenceManager.getDefaultSharedPreferences(
				this).getString("email", "");
		final String password = PreferenceManager.getDefaultSharedPreferences(
				this).getString("password", "");
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}

	/**
	 * Reads mainHandler once so a later null in onDestroy cannot break the post, and checks it
	 * again when the task runs, so work queued before destruction is skipped afterwards.
	 */
	private void postIfAlive(final Runnable task) {
		final Handler handler = mainHandler;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (mainHandler != null) {
					task.run();
				}
			}
		});
	}

	private void clearStoredMessages() {
		chatHistory.clearMessages(otherEmail);
	}

	private void storeMessage(ChatMessage msg) {
		chatHistory.addMessage(otherEmail, msg);
	}

	/**
	 * On the reply, resets the CounterStore count for otherEmail to zero, splits the response on
	 * newlines, and stores and appends each line that parses to a non-null message before
	 * redrawing the whole list.
	 */
	private void loadRemoteMessages() {
		ServerRequests2.fetchMessages(ChatActivity.this,
				otherId, otherEmail, myId, userEmail,
				new ResponseListener() {

					@Override
					public void onFailure(final String response) {
						postIfAlive(new Runnable() {

							@Override
							public void run() {
								CounterStore.getInstance()
										.setCount(otherEmail, 0);

								boolean received = false;
								final String[] remoteMessages = response
										.split("\\n");
								for (int i = 0; i < remoteMessages.length; i++) {
									final ChatMessage msg = ChatMessageFactory
											.parse(remoteMessages[i]);
									if (msg != null) {
										if (AppConstants.debugEnabled) {
											Log.d(TAG,
													"chatMessage: "
															+ msg.getText());
										}
										storeMessage(msg);
										messages.add(msg);
										received = true;
									}
								}
								refreshMessageList();
								// The sound plays only when at least one line was parsed.
								if (received) {
									playNotificationSound();
								}
							}
						});

					}

					@Override
					public void onResponse(ServerException e) {
					}

				});
	}

	/**
	 * Inflates the layout and wires the buttons; input and send start disabled until a poll
	 * reports that chat is enabled.
	 */
	private void initViews() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.chatlayout);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		messageListLayout = (LinearLayout) findViewById(R.id.chatList);
		messageInput = (EditText) findViewById(R.id.chatInputText);
		nicknameView = (TextView) findViewById(R.id.chatNickname);
		sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(new SendClickListener());
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new ClearClickListener());
		scrollView = (ScrollView) findViewById(R.id.scrollBoard);
		sendButton.setEnabled(false);
		messageInput.setEnabled(false);
	}

	/**
	 * Copies stored history for otherEmail into messages and drops null entries; it appends
	 * without clearing, so a second call would duplicate entries.
	 */
	private void loadStoredMessages() {
		final ArrayList<ChatMessage> storedMessages = chatHistory
				.loadMessages(otherEmail);
		if (!storedMessages.isEmpty()) {
			for (ChatMessage msg : storedMessages) {
				if (msg != null) {
					messages.add(msg);
				}
			}
		}
	}

	/**
	 * The Timer runs on its own background thread, so each tick is handed to a Handler created
	 * here on the calling main thread before it touches views or starts a request. Fixed-rate
	 * scheduling with a delay of 0 runs the first check at once, then one every 10000 ms.
	 */
	private void startPolling() {
		pollTimer = new Timer();
		final Handler handler = new Handler();
		pollTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					public void run() {
						if (paused) {
							// no point to poll
							return;
						}
						checkChatEnabled();
					}
				});
			}
		};
		pollTimer.scheduleAtFixedRate(pollTask, 0, 10000);
	}

	/**
	 * An empty list leaves the existing rows untouched; otherwise all rows are removed, the list
	 * is sorted by time, and rows are rebuilt in order.
	 */
	private void refreshMessageList() {
		if (!messages.isEmpty()) {
			messageListLayout.removeAllViews();
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "sortAndPopulateChatList");
			}
			Collections.sort(messages, new ChatMessageTimeComparator());
			for (int i = 0; i < messages.size(); i++) {
				if (AppConstants.debugEnabled) {
					Log.d(TAG, "" + messages.get(i).getText());
					Log.d(TAG, "" + String.valueOf(messages.get(i)));
				}
				addMessageView(messages.get(i));
			}
			// Scrolling is posted so it runs after the new rows are laid out; the null check
			// covers a destroy in between.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					if (scrollView != null) {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}
			});

		}
	}

	/**
	 * Plays the bundled sound only when the "sound" preference is true. The player releases itself
	 * on completion, and any failure is swallowed and printed only when debug is enabled.
	 */
	private void playNotificationSound() {
		if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("sound", false)) {
			try {
				final MediaPlayer player = MediaPlayer.create(this,
						R.raw.elevator);
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							player.stop();
							player.reset();
							player.release();
						}
					});
					player.start();
				}
			} catch (Exception e) {
				if (AppConstants.debugEnabled) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Empty input does nothing. Text containing any listed character is refused with a dialog, and
	 * text over MAX_MESSAGE_LENGTH with a toast; neither case clears the box. Otherwise the send
	 * starts and the keyboard is hidden without waiting for the reply.
	 */
	private void submitMessageInput() {
		if (!messageInput.getText().toString().equals("")) {
			final String value = messageInput.getText().toString();
			if (value.contains("\\") || value.contains("‚") || value.contains("|")
					|| value.contains("£") || value.contains("Â")
					|| value.contains("â") || value.contains("¬")
					|| value.contains("¨")) {
				AppUtils.showMessageDialog(this, getString(
						R.string.illegal_message), getString(
						R.string.your_chat_message_not_legal));
				return;
			}
			if (messageInput.length() > MAX_MESSAGE_LENGTH) {
				AppUtils.showToast(ChatActivity.this.getApplicationContext(), String.format(
						getString(R.string.too_many_characters),
						MAX_MESSAGE_LENGTH));
				return;
			}
			sendMessage(value);
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// Missing extras end setup at once. The later checks call finish(), but finish only
		// schedules closing, so onCreate continues and still builds the views and loads history.
		if (extras == null) {
			finish();
			return;
		}
		displayMetrics = MenuViewFactory.getDisplayMetrics(this);
		mainHandler = new Handler(Looper.getMainLooper());
		// The loader is given avatarListener so that avatar fetches started by the row builders
		// report back and redraw the rows.
		avatarLoader = new ProfilePictureLoader(this, avatarListener);
		gameId = extras.getInt("gameID");
		if (gameId == 0) {
			finish();
		}
		userEmail = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("email", "");
		if (userEmail.equals("")) {
			finish();
		}
		userNickname = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("nickname", "");
		if (userNickname.equals("")) {
			finish();
		}
		myId = extras.getString("messageFromID");
		if (myId == null || myId.equals("")) {
			finish();
		}
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "myId: " + myId);
		}
		otherEmail = extras.getString("messageToEmail");
		if (otherEmail == null || otherEmail.equals("")) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "messageToEmail");
			}
			finish();
		}
		otherNickname = extras.getString("messageToNickname");
		if (otherNickname == null || otherNickname.equals("")) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "messageToNickname");
			}
			finish();
		}
		otherId = extras.getString("messageToID");
		if (otherId == null || otherId.equals("")) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "messageToID");
			}
			finish();
		}
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "otherPlayerId: " + otherId);
		}
		initViews();
		chatHistory = new ChatHistoryStore(getApplicationContext());
		nicknameView.setText(otherNickname);
		// History can load only after initViews and the store exist, and must load before
		// refreshMessageList draws it.
		loadStoredMessages();
		refreshMessageList();
	}

	/**
	 * Stops polling, clears the shared bitmap and drawable caches, unbinds drawables and nulls the
	 * fields; nulling mainHandler is what turns pending postIfAlive tasks into no-ops.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		chatHistory = null;
		if (backButton != null) {
			backButton.detach();
		}
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(rootLayout);
		backButton = null;
		nicknameView = null;
		messageInput = null;
		clearButton = null;
		sendButton = null;
		if (scrollView != null) {
			scrollView.removeAllViews();
		}
		scrollView = null;
		if (messageListLayout != null) {
			messageListLayout.removeAllViews();
		}
		messageListLayout = null;
		if (messages != null) {
			messages.clear();
		}
		messages = null;
		rootLayout = null;
		mainHandler = null;
		pollTimer = null;
		pollTask = null;
		avatarListener = null;
		avatarLoader = null;
	}

	/**
	 * Stops the timer; the paused flag also covers a tick that was already posted to the handler.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
	}

	/**
	 * Every resume starts a new Timer, which checks chat status immediately.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		startPolling();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFinishing()) {
			// finishing, don't try to do anything more...
			return;
		}
		// Repeats the login check each time the activity becomes visible.
		checkLoggedIn();
	}

}
