package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Static helpers that each run one server request on an AsyncTask, retry it when ServerException
 * is thrown, and turn the string reply into an error dialog or a listener call on the main thread.
 * Call them from the main thread, because AsyncTask.execute and the ProgressDialog both need it.
 */
public class ServerRequests2 {
    // Set in a static initializer.
    private static final String LOG_TAG = ServerRequests2.class.getSimpleName();
    /**
     * Total number of calls for one request. Attempts starts at 0, so a request that always throws
     * is called three times and sleeps three times before the loop ends.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base backoff delay. The first wait is this value plus a random 0..999 ms, so it falls
     * between 1000 and 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;

    /**
     * Sends a block-email request behind a progress dialog. Known error replies show a dialog, and
     * every other non-null reply is passed to listener.onFailure.
     */
    public static void block_email(final Activity activity, final String userIdString, final String userIdHash, final String email,
                                   final ResponseListener listener) {
        // Built on the calling thread so it belongs to the activity's window. It is closed in
        // onPostExecute.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        // The anonymous task keeps the activity and listener referenced until it ends, which can
        // include several seconds of retry sleeps.
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // A closing activity gets no dialog. The request still starts, and doInBackground
                // repeats the check.
                if(activity.isFinishing()) return;

                // show() can throw once the activity's window is gone. The error is swallowed and
                // only printed when AppConstants.debugEnabled is set.
                try {
                    progressDialog.setMessage(activity.getString(R.string.blocking_user));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                // While the activity is finishing the server is not contacted and null is
                // returned. onPostExecute then closes the dialog and returns before reading the
                // result.
                if(activity.isFinishing()) return null;

                // The shared client takes its address from preferences before every request, so a
                // changed "android_server_ip" applies from the next call on.
                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                // A new random offset per request spreads retries from different clients. For
                // example, an offset of 500 gives waits of 1500, 3000 and 6000 ms, about 10.5 s in
                // all after three failures.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // The encryption flag is read again on every attempt and is true when the
                        // preference is unset.
                        response = ServerClient.getInstance().blockEmail(userIdString, userIdHash, email,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            // The sleep runs on the background thread, so the UI keeps working.
                            // After the third failed call attempts equals 3, the loop ends, and
                            // response is still null.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // Puts the interrupt flag back and falls through to the break. No
                            // further attempts are made, and the null response is returned.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Reached after a successful call or an interrupt. A reply is returned as
                    // received, without checking what it says.
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                // The dialog is closed before the finishing check, so it is dismissed even when
                // the activity is closing.
                try {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                // Error dialogs need a live window, so nothing more is shown once the activity is
                // finishing.
                if(activity.isFinishing()) return;

                // Null must be tested first, because the equals() calls below would throw on it.
                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // Any reply not matched above goes here. This is the only path in this method
                    // that reaches the listener.
                    listener.onFailure(response);
                }
            }

        }.execute("blockEmail");

    }

    /**
     * Fetches messages for the user and device without a progress dialog. Error replies show
     * dialogs, and an empty reply produces no callback.
     */
    public static void fetchMessages(final Activity activity, final String userIdString, final String userIdHash, final String deviceId, final String lastMessageId,
                                     final ResponseListener listener) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                // Same per-request address refresh and retry schedule as in block_email.
                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().getMessages(userIdString, userIdHash, deviceId, lastMessageId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                if(activity.isFinishing()) return;

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else if (!response.equals("")) {
                    listener.onFailure(response);
                }
            }

        }.execute("GetMessagesUTF8.php");

    }

    /**
     * Converts a guest account behind a progress dialog. Only the reply "0" reaches the listener,
     * and unmatched replies end silently.
     */
    public static void convert_guest_user(final Activity activity, final String userIdString, final String userIdHash,
                                          final String guestNickname, final String email, final String recoveryKey,
                                          final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;

                try {
                    progressDialog.setMessage("Converting Account");
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // A null recoveryKey selects convertGuestUser. Any non-null key selects
                        // convertGuestUserWithKey. Retries keep the branch chosen on the first
                        // attempt, since recoveryKey is final.
                        if (recoveryKey != null) {
                            response = ServerClient.getInstance().convertGuestUserWithKey(userIdString, userIdHash, guestNickname,
                                    email, recoveryKey,
                                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                            .getBoolean("enable_encryption", true));
                        } else {
                            response = ServerClient.getInstance().convertGuestUser(userIdString, userIdHash, guestNickname, email,
                                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                            .getBoolean("enable_encryption", true));
                        }
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                // Here the finishing check runs before the dismissal, so the dialog is not
                // dismissed by this method when the activity is closing.
                if(activity.isFinishing()) return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else if (response.equals("3")) {
                    AppUtils.showMessageDialog(activity,
                            "Device Blocked", "This device has been misusing Example Arcade and may no longer connect.");
                } else if (response.equals("1")) {
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.this_email_address_already_reg));
                } else if (response.equals("2")) {
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.nickname_occupied_info));
                } else if (response.equals("0")) {
                    // "0" is checked last and, unlike in block_email, goes to the listener rather
                    // than to showRejectedError.
                    listener.onFailure(response);
                }
            }

        }.execute("ConvertGuestUser.php");

    }

    /**
     * Sends device and push details in the background with no dialog and no listener. The reply is
     * dropped, so a failure after all retries goes unnoticed by the caller.
     */
    public static void update_user(final Activity activity, final String userIdString, final String userIdHash, final String deviceId, final String pushId,
                                   final String userOSVersion, final String userMobileOS) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().updateUser(userIdString, userIdHash, deviceId, pushId, userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
            }

        }.execute("UpdateUser.php");

    }

    /**
     * Registers a guest account behind a progress dialog. Known error replies show dialogs, and
     * every other non-null reply is passed to listener.onFailure.
     */
    public static void reg_guest_user(final Activity activity, final String deviceIdString,
                                      final String nickname, final String deviceId, final String pushId,
                                      final String userOSVersion, final String userMobileOS,
                                      final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;

                try {
                    progressDialog.setMessage("Creating Account");
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // deviceIdString and deviceId are sent as two separate arguments, in this
                        // order.
                        response = ServerClient.getInstance().registerGuestUser(deviceIdString, nickname, deviceId, pushId,
                                userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                // The dialog is not dismissed here when the activity is finishing, because this
                // check comes first.
                if(activity.isFinishing()) return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // Any reply not matched above reaches the listener, as in block_email.
                    listener.onFailure(response);
                }
            }

        }.execute("RegGuestUser.php");

    }

    /**
     * Updates user fields in the background with no dialog and no listener. The reply is dropped.
     */
    public static void update_user_fields(final Activity activity, final String userIdString, final String userIdHash,
                                          final String field1, final String field2, final String field3, final String field4,
                                          final String pushId) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().updateUserFields(userIdString, userIdHash, field1, field2, field3, field4, pushId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            // Response is set to null at each retry and on interrupt, so only a
                            // reply from a call that returned normally can leave the loop.
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            response = null;
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
            }

        }.execute("UpdateUser.php");

    }

    /**
     * Updates user details behind a progress dialog. Only the reply "1" reaches the listener, "0"
     * shows the rejected error, and other unmatched replies end silently.
     */
    public static void update_user_with_progress(final Activity activity, final String userIdString,
                                                 final String userIdHash, final String field1,
                                                 final String field2, final String field3,
                                                 final String field4, final String field5,
                                                 final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().updateUserDetails(userIdString, userIdHash, field1, field2, field3, field4, field5,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            response = null;
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                // A finishing activity returns before the dismissal, so the dialog is left as is.
                if(activity.isFinishing()) return;
                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else if (response.equals("1")) {
                    // Only this exact reply is forwarded. Replies outside the listed values
                    // produce no callback and no dialog.
                    listener.onFailure(response);
                }
            }

        }.execute("UpdateUser.php");

    }

    /**
     * Registers a full account behind a progress dialog. "1" and "2" show taken-email and
     * taken-nickname messages, "0" goes to the listener, and other unmatched replies end silently.
     */
    public static void reg_user(final Activity activity, final String email, final String password,
                                final String deviceIdString, final String nickname, final String deviceId,
                                final String pushId, final String userOSVersion, final String userMobileOS,
                                final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().registerUser(email, password, deviceIdString, nickname, deviceId, pushId,
                                userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        if (attempts == MAX_ATTEMPTS) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            response = null;
                        }
                    }
                    break;
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String response) {
                // Dismissal comes before the finishing check, as in block_email, so the dialog is
                // always closed.
                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                if(activity.isFinishing()) return;

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else if (response.equals("1")) {
                    // These two dialogs match convert_guest_user, so the same reply codes mean the
                    // same thing for both registration paths.
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.this_email_address_already_reg));
                } else if (response.equals("2")) {
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.nickname_occupied_info));
                } else if (response.equals("0")) {
                    listener.onFailure(response);
                }
            }

        }.execute("RegUser.php");

    }

}
