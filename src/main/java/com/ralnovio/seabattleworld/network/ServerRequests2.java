package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Static helpers that each run one server request on an AsyncTask, try it up to MAX_ATTEMPTS times
 * with a growing wait, and turn the reply strings the server uses for errors into error dialogs on
 * the calling activity.
 */
public class ServerRequests2 {
    private static final String LOG_TAG = "i";
    private static final Random random = new Random();
    /**
     * Number of tries per request. A failed try sleeps before the loop moves on, so each failure
     * adds one wait to the total time.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Used as both the floor and the width of the random first wait: nextInt(1000) + 1000 gives
     * 1000 to 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;

    private ServerRequests2() {
        //Prevents this class from being instantiated.
    }

    /**
     * Shows a progress dialog while the request runs. A null reply shows the connection error,
     * "BAD_CONNECTION" shows the bad-connection error, and any other reply goes to
     * responseListener.onFailure. Must be called on the main thread, because execute() and the
     * dialog require it.
     */
    public static void fetchServerIp(final Activity activity, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // Skips the network call entirely once the activity is finishing. onPostExecute
                // also returns early in that case, so the null returned here shows no error.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The client is a shared instance, so every request sets the address from
                // preferences again before it calls the server. A value changed in preferences is
                // used by the next request.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // For a first wait of 1500 ms, the failures wait 1500, then 3000, then 6000 ms.
                // The sleeps run on the background thread, so the UI stays responsive. Other
                // AsyncTasks queued on the default serial executor still wait behind this one.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        // The preference is read again on every try, with true as the default, so
                        // a change between tries applies to the next try.
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().getFrontEndServerIp(debugEnabled);
                        // Leaves the loop on the first reply that does not throw. That reply is
                        // returned as it is, whatever its content.
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) {
                            if ((AppConstants.debugEnabled)) e.printStackTrace();
                            return null;
                        }
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag that Thread.sleep cleared, so code later
                            // on this thread can still see the interrupt. No further tries are
                            // made after an interrupt.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // Stays null if the activity was finishing, if every try threw, or if the wait was
                // interrupted before any reply came. onPostExecute treats null as a connection
                // error.
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                // If the activity is finishing, the dialog is never shown. The isShowing check in
                // onPostExecute covers that case.
                if (activity.isFinishing()) {
                    return;
                }

                // show() can throw when the activity window is no longer valid. The exception is
                // swallowed so the request still runs; it is printed only in debug builds.
                try {
                    pDialog.setMessage(activity.getText(R.string.connecting_to_bw));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                // When the activity is finishing, this returns before it touches the dialog or
                // shows any error.
                if (activity.isFinishing()) {
                    return;
                }
                //dismiss the dialog after message received
                try {
                    // dismiss() can throw if the window the dialog belongs to has gone away, so it
                    // is wrapped like show().
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }

                // A null result covers every case where no reply came back, not only network
                // failures.
                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else {
                    // Every reply that no check above matches ends up here, including normal
                    // replies.
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute("AndroidFrontEndServerIP.php");
    }

    /**
     * Loads rankings without a username. The error strings are matched exactly, in the same way as
     * in the other requests.
     */
    public static void loadRankings(final Activity activity, final String version, final int rankingType, final boolean isDevelopmentMode, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().loadRankings(version, rankingType, isDevelopmentMode, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.loading_rankings));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }

                //dismiss the dialog after message received
                try {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }

                // All checks are exact String.equals calls, so a reply with extra whitespace or
                // other content falls through to onFailure.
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
                    // Any reply not listed above, including a normal ranking reply, is passed to
                    // onFailure.
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Runs without a progress dialog. This is the only request here that accepts a null
     * responseListener.
     */
    public static void disableNewGameIndicator(final Activity activity, final String username, final ResponseListener responseListener) {
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().disableNewGameIndicator(username, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                // Nothing is shown before this request starts; only the finishing check runs.
                if (activity.isFinishing()) {
                    return;
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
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
                    // A null listener makes an unmatched reply do nothing once the error checks
                    // have passed.
                    if (responseListener != null)
                        responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute("AndroidDisableNewGameIndicator.php");
    }

    /**
     * Sends the username, the password and the four purchase counts. A progress dialog is shown
     * while the request runs.
     */
    public static void upgradePurchases(final Activity activity, final String username, final String password, final int freeRefillPurchases, final int freeExtraSquaresPurchases, final int freeRadarPurchases, final int freeDarkSquaresPurchases, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                // Unlike the other requests, this one has no finishing check here, so the request
                // is sent even if the activity is closing.
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().updatePurchases(username, password, freeRefillPurchases, freeExtraSquaresPurchases, freeRadarPurchases, freeDarkSquaresPurchases, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.upgrade));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                //dismiss the dialog after message received
                if (pDialog != null && pDialog.isShowing()) {
                    // The dialog is dismissed before the finishing check, so it is closed even
                    // when the activity is going away. This dismiss is not wrapped in try/catch.
                    pDialog.dismiss();
                }

                if (activity.isFinishing()) {
                    return;
                }

                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else {
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute("UpdatePurchases.php");
    }

    /**
     * Adds a friend by numeric id. An empty reply means no player was found.
     */
    public static void addFriend(final Activity activity, final String version, final String username, final int friendIdToAdd, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().addFriend(version, username, friendIdToAdd, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.adding_friend));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    //dismiss the dialog after message received
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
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
                } else if (result.equals("")) {
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.no_such_player), activity.getString(R.string.user_is_not_reg));
                } else {
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute("AddFriend.php");
    }

    /**
     * Overload of loadRankings that also sends the username. Its reply handling is the same as the
     * overload without a username.
     */
    public static void loadRankings(final Activity activity, final String version, final String username, final int rankingType, final boolean isDevelopmentMode, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().loadRankings(version, username, rankingType, isDevelopmentMode, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.loading_rankings));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                //dismiss the dialog after message received
                try {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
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
        asyncTask.execute();
    }

    /**
     * Asks the server for the user's active game count. It uses the same dialog text as
     * fetchServerIp.
     */
    public static void getActiveGamesCount(final Activity activity, final String version, final String username, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().getAllActiveGamesCount(version, username, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                //dismiss the dialog after message received
                try {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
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
        asyncTask.execute("GetAllActiveGamesCount.php");
    }

    /**
     * Has no listener. Every outcome is shown to the user as a dialog or a message.
     */
    public static void addFriendByEmail(final Activity activity, final String version, final String username, final String friendEmailToAdd) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().addFriendWithEmail(version, username, friendEmailToAdd, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        if (i == MAX_ATTEMPTS) return e.getMessage();
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return response;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    //set message of the dialog
                    pDialog.setMessage(activity.getString(R.string.adding_friend));
                    pDialog.show();
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                //dismiss the dialog after message received
                try {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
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
                } else if (result.equals("")) {
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.no_such_player), activity.getString(R.string.user_is_not_reg));
                } else if (result.equals("10001")) {
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.sea_battle_world), activity.getString(R.string.user_already_in_list));
                } else if (result.equals("2")) {
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.sea_battle_world), activity.getString(R.string.user_not_found));
                } else {
                    // Any reply not matched above, whatever it contains, is reported as the friend
                    // having been added.
                    AppUtils.showToast(activity, activity.getString(R.string.added_user_to_your_list));
                }
            }
        };
        asyncTask.execute("AddFriendWithEmail.php");
    }
}
