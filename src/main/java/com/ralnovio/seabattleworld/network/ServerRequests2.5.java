package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/*
 * Asynchronous server requests: each one shows a progress dialog, retries the call
 * with a growing delay and hands the result to a ResponseListener.
 */
public class ServerRequests2 {
	
	private static final Random random = new Random();
	private static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY_MS = 1000;
	
	/**
	 * Fetch rankings
	 * @param count
	 * @param listener
	 */
	public static void fetchRankings(final Activity activity, final String token,
									 final int count,
									 final boolean flagRatio,
									 final ResponseListener listener) {
		// The dialog belongs to the activity and is created on the calling thread before the task
		// starts. onPreExecute shows it and onPostExecute dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		class FetchRankings extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// The activity is checked only once here. It may finish while the calls and waits
				// run, which is why onPostExecute checks again.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				// result stays null unless a call returns. When every attempt throws, or a wait is
				// interrupted, null reaches onPostExecute and the unknown error is shown.
				String result = null;

				// The server address is read from preferences before every request and written
				// into the shared ServerClient instance. A changed setting therefore applies from
				// the next request on, and to every other request that uses the same instance.
				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				// Three calls at most, since attempt takes the values 0, 1 and 2, so MAX_RETRIES
				// counts every call, the first included. The first wait lies between
				// RETRY_DELAY_MS and twice that, 1000 to 1999 ms, and doubles after each failure.
				// A start of 1500 ms gives waits of 1500 ms and then 3000 ms. The jitter keeps
				// clients that failed together from calling again in step.
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						// enable_encryption is read again on every attempt and counts as true when
						// the preference is unset.
						result = ServerClient.getInstance().
								getFriendRankings(token, count, flagRatio,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						// A call that returns without a ServerException ends the loop at once,
						// whatever string it returned.
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						// exponential backoff
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							// Thread.sleep clears the interrupt flag, so it is set again here and
							// the worker thread still sees the cancellation. No further calls are
							// made.
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				// When the activity is finishing, both the dismissal and the result handling are
				// skipped.
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				// dismiss can throw once the dialog's window is gone. The exception is swallowed
				// so the result is still handled.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				// null is tested first so the equals calls below never run on null. Codes are
				// matched exactly, case included, and the first match wins.
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					// Every string not matched above, a normal server reply included, reaches the
					// listener through onFailure. listener must not be null here.
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				// No dialog is shown for a finishing activity. The task still runs, and
				// doInBackground then returns null at once for the same reason.
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				// Showing a dialog can throw when the activity window is not usable. A failure
				// here must not stop the request.
				try {
					progressDialog.setMessage(activity.getString(R.string.loading_rankings));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		// AsyncTask must be created and executed on the main thread, so this method must be called
		// from it. A fresh task is built on every call because a task instance runs only once.
		FetchRankings fetchRankings = new FetchRankings();
		fetchRankings.execute();
	}
	
	/**
	 * Fetch the blocked users
	 * @param activity
	 * @param token
     */
	public static void fetchBlockedUsers(final Activity activity, final String token,
									 final ResponseListener listener) {
		// Same retries, dialog and result handling as fetchRankings. The dialog shows
		// R.string.loading.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		class FetchBlockedUsers extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().
								getBlockedUsers(token,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					progressDialog.setMessage(activity.getString(R.string.loading));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchBlockedUsers fetchBlockedUsers = new FetchBlockedUsers();
		fetchBlockedUsers.execute("GetBlockedUsers.php");
	}

	/**
	 * Fetch rankings for a page
	 * @param pageNo
	 * @param listener
	 */
	public static void fetchRankingsPage(final Activity activity, final String token,
										 final String country,
										 final int pageNo,
									 	 final boolean flagRatio,
									 	final ResponseListener listener) {
		// Same retries, dialog and result handling as fetchRankings. country and pageNo go to the
		// server unchanged.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		class FetchRankingsPage extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().getCountryRankingsByCountry(token,
								country, pageNo, flagRatio, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {

				if (activity.isFinishing()) {
					return; // activity no longer valid
				}

				try {
					progressDialog.setMessage(activity.getString(R.string.loading_rankings));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchRankingsPage fetchRankingsPage = new FetchRankingsPage();
		fetchRankingsPage.execute();
	}

	/**
	 * Unblock a user
	 * @param activity
	 * @param id
	 * @param blockUserId
	 * @param listener
     */
	public static void unblockUser(final Activity activity, final String token,
						   final String id, final String blockUserId,
						   final ResponseListener listener) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// This local class shares its name with the one in fetchBlockedUsers. Each is local to its
		// method, so the names do not clash, and this one calls unblockUser.
		class FetchBlockedUsers extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().unblockUser(token, id,
								blockUserId, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchBlockedUsers fetchBlockedUsers = new FetchBlockedUsers();
		fetchBlockedUsers.execute("UnblockUser.php");
	}

	/**
	 * Logs in with email and password through loginWithEmail, with the same retries and dialog
	 * handling as the other requests here.
	 */
	public static void validateUser(final Activity activity, final String email,
									final String password, final ResponseListener listener) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		class ValidateUser extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().loginWithEmail(email,
								password, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				// Here the dialog is dismissed before the finishing check, so it closes even when
				// the activity is going away. Only the result handling is skipped then.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					// For this request "0" maps to showSecondZeroError rather than showZeroError,
					// and "2" has its own message.
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("2")) {
					AppUtils.showTwoError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {

				if (activity.isFinishing()) {
					return; // activity no longer valid
				}

				try {
					progressDialog.setMessage(activity.getString(R.string.validating_user));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		ValidateUser validateUser = new ValidateUser();
		validateUser.execute("LoginWithEmailCheckBlock.php");
	}

	/**
	 * Fetch the achievements for the user
	 * @param activity
	 * @param token
	 * @param listener
     */
	public static void fetchAchievements(final Activity activity, final String token,
								 final boolean flagGameCenter,
									 final ResponseListener listener) {
		// Same retries and dialog handling as fetchRankings, but "0" has no message of its own.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		class FetchAchievements extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().getMyAchievements(token,
								flagGameCenter,
								PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				// This request has no "0" case, so "0" reaches the listener like any other reply.
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					progressDialog.setMessage(activity.getString(R.string.loading));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchAchievements fetchAchievements = new FetchAchievements();
		fetchAchievements.execute("GetMyAchievementsInternal.php");
	}

	/**
	 * Fetch available applications
	 * @param activity
	 * @param preRelease
	 * @param listener
	 */
	public static void fetchApps(final Activity activity,
								 final boolean preRelease,
								 final ResponseListener listener) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		// Progress type is Integer here, String in the other tasks. Nothing in this task publishes
		// progress.
		class FetchApps extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						result = ServerClient.getInstance().getWbgApps(preRelease,
								PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				// As in validateUser, the dialog is dismissed before the finishing check.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				// No "0" case here either, so "0" reaches the listener.
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					// Only this request accepts a null listener. An unmatched result is then
					// dropped.
					if (listener!=null)
						listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					progressDialog.setMessage(activity.getString(R.string.loading));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchApps fetchApps = new FetchApps();
		fetchApps.execute("AndroidWBGApps.php");
	}

	/**
	 * Fetch rankings by type
	 * @param rankingsType
	 * @param listener
	 */
	public static void fetchRankingsByType(final Activity activity, final String rankingsType,
									 final int pageNo,
									 final boolean flagRatio,
									 final ResponseListener listener) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// This local class shares its name with the one in fetchRankings. Each is local to its
		// method, so the names do not clash.
		class FetchRankings extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
					try {
						// No token is sent with this request. rankingsType, pageNo and flagRatio
						// are passed through unchanged.
						result = ServerClient.getInstance().
								getFriendWinRatio(rankingsType, pageNo, flagRatio,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						if (attempt == MAX_RETRIES) {
							result = e.getMessage();
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						delay *= 2;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				if (activity.isFinishing()) {
					return; // activity no longer valid
				}
				
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				if (result == null) {
					AppUtils.showNoResponseError(activity);
				} else if (result.equals("SERVER_BAD_CONNECTION")) {
					AppUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					AppUtils.showRequestError(activity);
				} else if (result.equals("0")) {
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {

				if (activity.isFinishing()) {
					return; // activity no longer valid
				}

				try {
					progressDialog.setMessage(activity.getString(R.string.loading_rankings));
					progressDialog.show();
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
			}
		}
		FetchRankings fetchRankings = new FetchRankings();
		fetchRankings.execute();
	}
	
}
