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
 * Server requests interacting with the server through ServerClient. An
 * AsyncTask is started and various params are sent to the server through
 * ServerClient.
 *
 * Each method shows a progress dialog while the request runs and hands
 * error responses to AppUtils, which varies according to the error.
 */
@SuppressWarnings({"deprecation", "unchecked", "unused"})
public class ServerRequests2 {

    private static final String LOG_TAG = ServerRequests2.class.getSimpleName();

    // This is the upper bound on calls to ServerClient per request. The loop stops after this many
    // ServerException failures.
    private static final int MAX_ATTEMPTS = 3;
    // This is the base of the first wait between attempts. Up to 999 ms of random jitter is added,
    // and the wait doubles after each failure.
    private static final int RETRY_DELAY_MS = 1000; // initial delay

    /*--------------------------------
     *	....:::: Thread methods ::::....
     *--------------------------------*/

    public static void removeAccountPicture(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        // The dialog is created on the calling thread, which must be the UI thread because
        // AsyncTask.execute has to be called there. onPreExecute and onPostExecute share this one
        // dialog.
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // Showing a dialog for a finishing activity can fail to attach its window, so it
                // is skipped. show() is still wrapped because the window may go away between the
                // check and the call.
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.connecting_to_bw));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Returning null skips the network call. While the activity is still finishing,
                // onPostExecute also returns early, so no error dialog appears.
                if (activity.isFinishing()) return null;

                // ServerClient is one shared instance, so its address is set again from
                // preferences before every request. A changed address preference takes effect on
                // the next call.
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // The first wait is 1000 ms plus a random 0 to 999 ms, so it falls between 1000
                // and 1999 ms. A start of 1400 gives waits of 1400 ms and then 2800 ms. The random
                // part keeps many clients from retrying in step.
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                // Only a ServerException leads to another attempt. Any other exception from the
                // call propagates out of doInBackground.
                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // The encryption preference is read again on every attempt. It defaults to
                        // true when it was never set.
                        response = ServerClient.getInstance().removeAccountPicture(username, cookie, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        // The first call that does not throw ends the loop. Its reply is passed on
                        // as is, and onPostExecute sorts it by content.
                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            // Leaving the loop here keeps response null, so onPostExecute shows
                            // the no-response error.
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // Once the activity is finishing, no dialog is dismissed, no error is shown and
                // the listener is not called.
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // Null is tested first so the equals calls below cannot throw. Null comes from a
                // finishing activity, an interrupted wait or a null reply.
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
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[] { "RemoveAccountPicture.php" });
    }
    // This follows the same request pattern as removeAccountPicture, with the loading-friends
    // message. Any reply that is not one of the error codes goes to responseListener.onFailure, so
    // the listener must not be null.
    public static void getPreviousOpponents(final Activity activity, final String username, final boolean wantHelp, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.loading_friends));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                // This is the same retry loop and backoff as in removeAccountPicture.
                while(attempt < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().getPreviousOpponents(username, wantHelp, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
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

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[] { "GetPreviousOpponents.php" });
    }
    // This follows the same pattern and sends cookie, tableType and enableTracking through
    // ServerClient.getRankings. Every reply that is not an error code reaches responseListener,
    // which must not be null.
    public static void loadRankings4(final Activity activity, final String cookie, final int tableType, final boolean enableTracking, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                // This is the same retry loop and backoff as in removeAccountPicture.
                while(attempt < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().getRankings(cookie, tableType, enableTracking, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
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

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[0]);
    }
    // This follows the same pattern. A null responseListener is allowed here, and the reply is
    // then dropped after the error checks.
    public static void setChatEnabled(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.loading));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().setChatEnabled(username, cookie, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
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
                    // The null check lets callers leave out the listener when they only need the
                    // error dialogs.
                    if (responseListener != null) {
                        responseListener.onFailure(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[] { "SetChatEnabled.php" });
    }
    // This follows the same pattern, and fetchAll is passed through unchanged. A reply that is not
    // an error code always reaches responseListener, which must not be null.
    public static void loadUserAchievements(final Activity activity, final String username, final boolean fetchAll, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.loading));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                // This is the same retry loop and backoff as in removeAccountPicture.
                while(attempt < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().getUserAchievements(username, fetchAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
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

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[] { "GetUserAchievements.php" });
    }
    // This follows the same pattern. Only a reply of "1" reaches the listener, and a null listener
    // is allowed. Other unmatched replies are ignored.
    public static void acceptEula(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;

                try {
                    // Show progress dialog
                    pd.setMessage(activity.getString(R.string.loading));
                    pd.show();
                } catch(Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(1000);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        response = ServerClient.getInstance().acceptEula(username, cookie, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS) {
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            Thread.sleep(delay);
                            delay = delay * 2; // exponential backoff
                        } catch (InterruptedException ie) {
                            // Set the interrupt flag
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) return;

                try {
                    // Dismiss the progress dialog
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch(Exception e) {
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
                } else if (result.equals("1")) {
                    if (responseListener != null) {
                        responseListener.onFailure(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        task1.execute(new String[] { "AcceptEULA.php" });
    }
}
