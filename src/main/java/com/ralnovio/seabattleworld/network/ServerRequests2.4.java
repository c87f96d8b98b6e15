package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Static helpers that each run one server request on an AsyncTask. Each helper retries with
 * growing pauses and turns the server's fixed status strings into alerts on the given activity.
 */
public class ServerRequests2 {
    private static final String LOG_TAG = ServerRequests2.class.getSimpleName();
    /**
     * Only getUserStatistics draws from this shared generator. The other requests create their own
     * generator on each call.
     */
    private final static Random random = new Random();
    /**
     * This is the upper bound on server calls for a single request, counting the first call.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 1000;


    /**
     * Loads the opponent's statistics behind a loading dialog. Any reply that is not a status
     * string is handed to responseListener.onFailure.
     */
    public static void getOpponentStats(final Activity activity, final String userName, final String opponentUserName, final ResponseListener responseListener) {
        // The dialog is built on the calling thread. That must be the main thread, because
        // AsyncTask.execute has to be called from the UI thread.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            // Runs on a worker thread. It returns the server's reply, or null when the activity is
            // closing or no attempt succeeded.
            @Override
            protected String doInBackground(String... urls) {
                // No network work starts once the activity is closing. The null returned here is
                // then dropped by the isFinishing check in onPostExecute.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                // ServerClient is a shared singleton, so the address set here also applies to
                // every later request through it. If the preference was never stored, the address
                // is the empty string.
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                // The first pause is a random 1000 to 1999 ms and doubles after each failed
                // attempt. A first draw of 1500 gives pauses of 1500, 3000 and then 6000 ms. The
                // random start keeps clients that failed at the same moment from all retrying at
                // the same moment.
                long delay = random.nextInt(1000) + 1000;

                // This makes at most MAX_ATTEMPTS (3) server calls. A ServerException leads to a
                // pause and another try, and any other exception is not caught here. If every
                // attempt throws, the loop ends with result still null, and onPostExecute reports
                // that as a communication error.
                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // The encryption preference is read again on every attempt and defaults to
                        // true when it was never set.
                        result = ServerClient.getInstance().getOpponentStats(userName, opponentUserName, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            // An interrupt stops retrying at once. No call has succeeded yet, so
                            // result is still null and the user sees the communication error.
                            break;
                        }

                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }


            @Override
            protected void onPreExecute() {
                // Errors from showing the dialog are swallowed, so the request still runs without
                // it.
                try {
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed before the isFinishing check, so it is closed even when
                // the activity is going away.
                try {
                    // isShowing skips dismissal when the dialog never appeared, for example when
                    // show() threw in onPreExecute.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if (activity.isFinishing()) return;

                // A null result comes from a closing activity or from failed or interrupted
                // retries, and it is checked first so the equals calls below cannot throw. "-1"
                // and "0" are treated as error codes, so a bare "-1" or "0" reply never reaches
                // the listener.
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
                    // Every reply that is not a known status string, including a normal payload,
                    // is passed to onFailure.
                    responseListener.onFailure(result);
                }
            }
        };
        // The script name is passed as the task parameter, but doInBackground selects the server
        // call itself.
        updateTask.execute("GetOpponentStats.php");

    }

    /**
     * Sends the request without a dialog and without a listener. Error replies still raise alerts.
     */
    public static void saveAchievement(final Activity activity, final String userName, final String achievementName, final String achievementInfo) {

        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // The same early exit as the other requests. onPostExecute also returns on a
                // closing activity, so nothing is shown.
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().saveAchievement(userName, achievementName, achievementInfo, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }

                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
            }

            @Override
            protected void onPostExecute(String result) {
                // With no dialog to dismiss, a closing activity simply drops the reply.
                if (activity.isFinishing()) return;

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
                    // "1" is the success reply. Any other unmatched reply is ignored without
                    // notice.
                    AppUtils.showDbSelectError(activity);
                } else if (result.equals("1")) {
                     //ok
                }
            }
        };
        updateTask.execute("SaveAchievement.php");
    }

    /**
     * Removes a friend behind a progress dialog and passes the token through to the server call.
     */
    public static void removeFriend(final Activity activity, final String userName, final String opponentUserName, final String token, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().removeFriend(userName, opponentUserName, token, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
                try {
                    progressDialog.setMessage(activity.getString(R.string.removing_friend));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Here the finishing check comes before dismissal, so a closing activity returns
                // before the dismissal step is reached.
                if (activity.isFinishing()) return;
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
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
                    // Any reply that is not a status string counts as a removal. The user_removed
                    // message is shown first, then the reply goes to the listener.
                    AppUtils.showToast(activity, activity.getString(R.string.user_removed));
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("RemoveFriend.php");
    }

    /**
     * Sends a message behind a progress dialog. Replies that are not status strings go to the
     * listener.
     */
    public static void sendMessage(final Activity activity, final String userName, final String toUser, final String subject, final String messageContent, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().sendMessage(userName, toUser, subject, messageContent, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
                try {
                    progressDialog.setMessage(activity.getString(R.string.sending_messages));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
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
        };
        updateTask.execute("SendMessageUTF8.php");
    }

    /**
     * Searches for a player by name behind a progress dialog. checkAvatar is passed through to the
     * server call unchanged.
     */
    public static void searchUser(final Activity activity, final String userName, final String opponentUsername, final boolean checkAvatar, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> searchTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // Spaces are stripped from the searched name before it is sent, so "Sea
                        // Captain" goes out as "SeaCaptain". The not-found alert still shows the
                        // name as typed.
                        result = ServerClient.getInstance().searchUser(userName, opponentUsername.replaceAll(" ", ""), checkAvatar, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        if (count == MAX_ATTEMPTS) {
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
                try {
                    progressDialog.setMessage(activity.getString(R.string.searching));
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                if (result == null) {
                    // For search, a null result shows a generic alert with the try-later text
                    // instead of showCommunicationError.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.communication_error), activity.getString(R.string.could_not_connect_try_later));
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
                } else if (result.equals("")) {
                    AppUtils.showMessageDialog(activity, "No Such Player", opponentUsername + " is not a registered Sea Battle World player. You can invite the person to Sea Battle World by clicking the 'Invite player' button.");
                } else {
                    responseListener.onFailure(result);
                }
            }
        };
        searchTask.execute("SearchUser.php");
    }

    /**
     * Runs without any dialog. playChallengeAlert is passed through unchanged, and replies that
     * are not status strings go to the listener.
     */
    public static void getMessageCountAndAppVersion(final Activity activity, final String userName, final boolean playChallengeAlert, final ResponseListener responseListener) {

        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getMessageCountAndAppVersion(userName, playChallengeAlert, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }

                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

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
        };
        updateTask.execute("AndroidGetMessageCountAndReqAppVersion.php");
    }

    /**
     * canShowDialog only controls whether the dialog appears. When it is false, isShowing stays
     * false and the dismiss step is skipped.
     */
    public static void getUserStatistics(final Activity activity, final String userName, final boolean canShowDialog, final boolean fetchUsingServer, final ResponseListener responseListener) {

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> updateTask = new AsyncTask<String, Integer, String>() {

            String result;

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);
                // This uses the class-wide generator rather than a new one for each call.
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getUserStatistics(userName, fetchUsingServer, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (count == MAX_ATTEMPTS) {

                            if (AppConstants.debugEnabled) {
                                e.printStackTrace();
                            }
                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);

            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                // With canShowDialog false, nothing is shown and the request runs silently.
                if (canShowDialog) {
                    try {
                        progressDialog.setMessage(activity.getString(R.string.loading_profile));
                        progressDialog.show();
                    } catch (Exception e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // This chain has no "0" branch, so a "0" reply reaches the listener as data
                // instead of raising the rejected alert.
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
                } else {
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("GetUserStatistics.php");
    }

    /**
     * Needs no user name. retrieveDefaultVerOnly is passed through unchanged, and replies that are
     * not status strings go to the listener.
     */
    public static void getRequiredAppVersion(final Activity activity, final boolean retrieveDefaultVerOnly, final ResponseListener responseListener) {
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerAddress(serverAddress);

                Random random = new Random();
                long delay = random.nextInt(1000) + 1000;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getRequiredAppVersion(retrieveDefaultVerOnly, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (count == MAX_ATTEMPTS) {

                            return e.getMessage();

                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }

                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                // The result is logged through Log.d whether or not debugEnabled is set.
                Log.d(LOG_TAG, "result " + result);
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
        };
        updateTask.execute("AndroidRequiredAppVersion.php");
    }
}
