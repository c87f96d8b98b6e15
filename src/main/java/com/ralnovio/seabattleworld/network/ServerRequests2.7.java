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
 * Static helpers for single server calls. Each method starts an AsyncTask that sets the server
 * address and calls one ServerClient method, with up to three attempts and a growing wait between
 * them. Back on the UI thread it maps the reply string to an error dialog or hands it to the
 * listener. Call these from the main thread, as AsyncTask.execute requires.
 */
public class ServerRequests2 {

    /**
     * Asks the server to reset the password for nick and email. Replies "2" and "3" are shown as
     * dialogs here and never reach the listener. responseListener must be non-null, since any
     * other unmatched reply is passed to it without a check.
     */
    public static void requestPasswordReset(final Activity activity, final String nick, final String email, final ResponseListener responseListener) {
        // Created before the task so onPreExecute and onPostExecute work on the same dialog
        // instance.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Returning null here is harmless, because onPostExecute checks isFinishing again
                // and returns before showing anything.
                if (activity.isFinishing()) {
                    return null;
                }
                // Read on every run, so a changed server address preference applies to the next
                // request. It sets state on the instance returned by getInstance, which every
                // method in this class uses.
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                // The first call that returns without a ServerException ends the loop, and result
                // then holds its reply.
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The encryption preference is read again on every attempt and is true
                        // when it has never been set.
                        result = ServerClient.getInstance().resetPassword(nick, email, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // The delay doubles after each failure. A first wait of 1400 ms
                                // becomes 2800 ms, then 5600 ms.
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                // Restores the interrupt flag and stops retrying. No call has
                                // succeeded yet, so result is still null and the caller sees the
                                // no-response error.
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                // This is null if every attempt threw, the wait was interrupted, or the activity
                // was finishing.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Once the activity is finishing, nothing is shown and the dialog is not touched.
                if (activity.isFinishing()) {
                    return;
                }
                // dismiss is wrapped because it can throw when the dialog's window is no longer
                // attached.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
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
                } else {
                    if (result.equals("2")) {
                        AppUtils.showMessageDialog(activity, activity.getString(R.string.mail_error), activity.getString(R.string.could_not_send_email));
                    } else if (result.equals("3")) {
                        AppUtils.showMessageDialog(activity, activity.getString(R.string.illegal_request), activity.getString(R.string.could_not_locate_your_password_reset));
                    } else {
                        // Any other reply, including a normal success payload, goes to onFailure.
                        // It is the only listener callback this class calls.
                        responseListener.onFailure(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                // The dialog is skipped for a finishing activity, because showing one on a window
                // that is going away throws.
                if (activity.isFinishing()) {
                    return;
                }
                // A failed show is caught so the request still runs without the dialog.
                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch(Exception e){
                    if(AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
        };
        // doInBackground ignores its arguments, so this name does not change which request is
        // sent.
        task.execute("PasswordReset.php");
    }

    /**
     * Sends a new nickname for deviceId, authenticated by password. responseListener must be
     * non-null, because every reply other than the status strings is passed to it.
     */
    public static void updateNickname(final Activity activity, final String deviceId, final String password, final String nickname, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) {
                    return null;
                }
                // Uses the same address lookup, retry count and doubling wait as
                // requestPasswordReset.
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        result = ServerClient.getInstance().updateNick(deviceId, password, nickname ,PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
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
                } else {
                    // A successful reply also arrives here through onFailure.
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch(Exception e){
                    if(AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
        };
        task.execute("UpdateNick.php");
    }

    /**
     * Loads the user's opponents from the server.
     * @param activity - activity from where is called
     * @param userId - userId
     * @param useUserId - flag passed on to the server request
     * @param responseListener - the response listener, may be null
     */
    public static void loadOpponents(final Activity activity, final String userId, final boolean useUserId, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // useUserId is passed through unchanged together with the encryption
                        // preference.
                        result = ServerClient.getInstance().getMyOpponents(userId, useUserId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // This method dismisses the dialog before the finishing check, so the dialog is
                // closed even when the activity is going away.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
                }
                // No dialogs or listener calls follow once the activity is finishing.
                if (activity.isFinishing()) {
                    return;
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
                } else {
                    // Only this method accepts a null listener. Unmatched replies are then dropped
                    // silently.
                    if (responseListener != null) {
                        responseListener.onFailure(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.show();
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
                }
            }
        };
        task.execute("GetMyOpponents.php");
    }

    /**
     * Fetches rankings through getWorldMonthWinRatio for userId, the game type and the monthly
     * flag. responseListener must be non-null.
     */
    public static void loadRankings3(final Activity activity, final String userId, final int gameTypePlayView, final boolean isMonthly, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... data) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The game type int and the monthly flag are forwarded as given, with no
                        // range check here.
                        result = ServerClient.getInstance().getWorldMonthWinRatio(userId, gameTypePlayView, isMonthly,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                //response from server

                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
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
                } else {
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    progressDialog.setMessage(activity.getString(R.string.loading_rankings));
                    progressDialog.show();
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
                }
            }
        };
        // Started with no arguments. doInBackground does not read them, so the call behaves the
        // same as in the other methods.
        task.execute();
    }

    /**
     * Requests removal of the account for userId and email. Only the reply "1" reaches the
     * listener. Any other reply that matches no status string shows nothing at all.
     */
    public static void removeAccount(final Activity activity, final String userId, final String email, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The call is retried up to three times like the others, so the request
                        // can reach the server more than once if an attempt throws after sending.
                        result = ServerClient.getInstance().removeAccount(userId, email,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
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
                } else if (result.equals("1")) {
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch(Exception e){
                    if(AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
        };
        task.execute("RemoveAccount.php");
    }

    /**
     * Sends the device and chat tokens for deviceId. There is no progress dialog, but error
     * replies still open dialogs on the activity. responseListener must be non-null.
     */
    public static void updateUser(final Activity activity, final String deviceId, final String deviceToken, final String chatToken, final ResponseListener responseListener) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // Both tokens are sent as given. A null token is forwarded to ServerClient
                        // unchanged.
                        result = ServerClient.getInstance().updateUserDeviceToken(deviceId, deviceToken, chatToken,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Without this check, an error dialog could be opened on an activity that is
                // already finishing.
                if (activity.isFinishing()) {
                    return;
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
                } else {
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                // Only the finishing check remains, since this method has no dialog to show.
                if (activity.isFinishing()) {
                    return;
                }
            }
        };
        task.execute("UpdateUser.php");
    }

    /**
     * Fetches the user's world rank. isPlay is forwarded unchanged to getMyRankInWorld.
     * responseListener must be non-null.
     */
    public static void loadMyRankInWorld(final Activity activity, final String userId, final boolean isPlay, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        result = ServerClient.getInstance().getMyRankInWorld(userId, isPlay,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            // This branch prints the trace a second time when debugging is on.
                            if (AppConstants.debugEnabled) e.printStackTrace();
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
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
                } else {
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // getText returns a CharSequence, so any styling in the string resource is
                    // kept, unlike the getString calls elsewhere.
                    progressDialog.setMessage(activity.getText(R.string.connecting_to_bw));
                    progressDialog.show();
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
                }
            }
        };
        task.execute("GetMyRankInWorld.php");
    }

    /**
     * Same flow as loadRankings3, except that the data comes from getWorldRankings.
     * responseListener must be non-null.
     */
    public static void loadWorldRankings(final Activity activity, final String userId, final int gameTypePlayView, final boolean isMonthly, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... data) {
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(1000) + 1000;
                // 3 call attempts
                int maxCallAttempts = 3;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The arguments match loadRankings3 exactly, so only the ServerClient
                        // method differs between the two.
                        result = ServerClient.getInstance().getWorldRankings(userId, gameTypePlayView, isMonthly,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (i == maxCallAttempts) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                //response from server
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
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
                } else {
                    // The rankings payload reaches the caller through onFailure, like every other
                    // unmatched reply.
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    progressDialog.setMessage(activity.getString(R.string.loading_rankings));
                    progressDialog.show();
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
                }
            }
        };
        // As elsewhere, this name is not read by doInBackground.
        task.execute("GetWorldRankings.php");
    }

}
