package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConfig;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Static helpers that each run one server request on an AsyncTask. Most show a progress dialog
 * while the request runs. Each retries with exponential backoff and jitter, then maps sentinel
 * reply strings to error dialogs. All must be called on the main thread, because AsyncTask.execute
 * requires it.
 */
public class ServerRequests2 {

    private static final String LOG_TAG = ServerRequests2.class.getSimpleName();
    /**
     * Shared jitter source, used only by loadGamesAndStatistics.
     */
    private static final Random random = new Random();
    /**
     * Number of request attempts per call. Every failed attempt, including the last, is followed
     * by a backoff sleep.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Upper bound, exclusive, of the random jitter added to the fixed 1000 ms first wait. It is
     * not the delay itself.
     */
    private static final int RETRY_DELAY_MS = 1000;

    /**
     * Loads rankings filtered by country and by activity within filterByActiveInLast, with a
     * loading dialog. forceRefresh is passed through to ServerClient. requestListener must be
     * non-null whenever the reply is not one of the sentinel strings.
     */
    public static void loadRankings2(final Activity activity, final String filterByCountry, final int filterByActiveInLast, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

                // A finishing activity gets no dialog. doInBackground and onPostExecute check
                // again because the activity can start finishing while the request runs.
                if (activity.isFinishing()) {
                    return;
                }

                // Showing a dialog for an activity whose window has gone throws. The catch keeps
                // that from ending the task, and the stack trace is printed only in debug builds.
                try {
                    pDialog.setMessage(activity.getString(R.string.loading_rankings));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                String rnk = null;

                // Skips the network entirely when the activity is already finishing.
                if (activity.isFinishing()) {
                    return rnk;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                // The address is reread from preferences on every call, with an empty string when
                // unset, and is set on the ServerClient instance before the first attempt. A
                // changed preference therefore takes effect on the next request.
                ServerClient.getInstance().setServerAddress(ipAddress);

                // The first wait is 1000 ms plus a random 0 to RETRY_DELAY_MS - 1 ms, so it falls
                // between 1000 and 1999 ms. It doubles after every failed attempt: starting at
                // 1500 ms, three failures sleep 1500, 3000 and 6000 ms, 10.5 s in all, before the
                // loop ends.
                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        rnk = ServerClient.getInstance().getRankings(filterByCountry, filterByActiveInLast, forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }

                        if (attemptCounter == MAX_ATTEMPTS) {
                            return e.getMessage();
                        }

                        try {
                            // Each failure sleeps before attemptCounter is incremented, so the
                            // third failure also waits its full delay before the loop exits with
                            // rnk still null.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Restore the interrupt flag so the thread still reports the
                            // interruption. Leaving the loop here returns the null rnk, which
                            // onPostExecute shows as a no-response error.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return rnk;
            }

            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }

            @Override
            protected void onPostExecute(String result) {

                // A finishing activity gets neither the dismiss nor any error dialog.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    // Dismissing can also throw once the window is detached, so it is guarded like
                    // show.
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // A null result arrives here when every attempt threw ServerException or the wait
                // between attempts was interrupted.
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
                    requestListener.onFailure(result);
                }
            }
        };
        // execute uses AsyncTask's serial executor, so this request waits behind any other
        // AsyncTask still running in the process.
        task.execute();
    }

    /**
     * Same flow as loadRankings2, for the rankings of one username.
     */
    public static void loadRankingsForUser(final Activity activity, final String username, final String filterByCountry, final int filterByActiveInLast, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading_rankings));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                String rnk = null;

                if (activity.isFinishing()) {
                    return rnk;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        rnk = ServerClient.getInstance().getRankingsForUser(username, filterByCountry,
                                filterByActiveInLast, forceRefresh, sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return rnk;
            }

            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }

            @Override
            protected void onPostExecute(String result) {

                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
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
                    requestListener.onFailure(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the configuration for configurationKey, or the default configuration when the key is
     * empty. configurationKey must not be null, since equals is called on it inside the retry
     * loop.
     */
    public static void loadGameConfiguration(final Activity activity, final String configurationKey, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

                // Same backoff as the other requests: 1000 to 1999 ms at first, doubling after
                // each failure.
                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // An empty key requests the default configuration
                        if (configurationKey.equals("")) {
                            // This branch leaves the server address as ServerClient already holds
                            // it. Only the keyed request below rereads android_server_ip, and it
                            // does so on every attempt.
                            result = ServerClient.getInstance().getDefaultGameConfiguration(
                                    sharedPref.getBoolean("enable_encryption", true));
                        } else {
                            ServerClient.getInstance().setServerAddress(sharedPref.getString("android_server_ip", ""));
                            result = ServerClient.getInstance().getGameConfiguration(configurationKey,
                                    sharedPref.getBoolean("enable_encryption", true));
                        }
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return result;
            }

            protected void onProgressUpdate(Integer... result) {
                super.onProgressUpdate(result);
            }

            @Override
            protected void onPostExecute(String result) {

                // Unlike the ranking loaders, this method dismisses the dialog before the
                // finishing check, so the dialog is closed even when the activity is on its way
                // out.
                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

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
                    // requestListener may be null for this method. The other loaders call it
                    // without a check.
                    if (requestListener != null)
                        requestListener.onFailure(result);
                }
            }
        };
        // The argument reaches doInBackground as urls.
        task.execute("GameConfiguration.php");
    }

    /**
     * Loads the user country list. Retry, dialog and result handling match the ranking loaders.
     */
    public static void loadUserCountries(final Activity activity, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                String rnk = null;

                if (activity.isFinishing()) {
                    return rnk;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        rnk = ServerClient.getInstance().getUserCountries(forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                }

                return rnk;
            }

            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }

            @Override
            protected void onPostExecute(String result) {

                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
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
                    requestListener.onFailure(result);
                }
            }
        };
        // The argument reaches doInBackground as urls.
        task.execute("GetUserCountries.php");
    }

    /**
     * Loads games and statistics for username. The progress dialog appears only when
     * loadingGamePrompts is true, so a refresh can run without one.
     */
    public static void loadGamesAndStatistics(final Activity activity, final String username, final boolean loadingGamePrompts, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                // Without this flag the dialog is never shown, and the isShowing check in
                // onPostExecute then skips the dismiss.
                if (loadingGamePrompts){
                    try {
                        pDialog.setMessage(activity.getString(R.string.loading_games));
                        pDialog.show();
                    } catch (Exception e){
                        if(AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                // Jitter comes from the class-wide Random here, while the other methods create a
                // new Random for each call.
                long delay = 1000 + random.nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {
                    try {
                        result = ServerClient.getInstance().getGamesAndStatistics(username,
                                forceRefresh, sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        // The stack trace is printed only inside this branch, so failed attempts
                        // here log nothing.
                        if (attemptCounter == MAX_ATTEMPTS) {
                            if (AppConfig.DEBUG) {
                                e.printStackTrace();
                            }
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return result;
            }
            protected void onProgressUpdate(Integer... result) {
                super.onProgressUpdate(result);
            }
            @Override
            protected void onPostExecute(String result) {

                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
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

                    requestListener.onFailure(result);
                }
            }
        };

        // The argument reaches doInBackground as urls.
        task.execute("GetGamesAndStatistics.php");
    }

    /**
     * Loads the friend list for username, with a loading dialog and the same retry and result
     * handling as the ranking loaders.
     */
    public static void loadFriends(final Activity activity, final String username, final boolean forceRefresh, final ResponseListener requestListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading_friends));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        result = ServerClient.getInstance().getFriends(username, forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {

                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }


                }

                return result;
            }
            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }
            @Override
            protected void onPostExecute(String result) {

                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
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

                    requestListener.onFailure(result);
                }
            }
        };

        // The argument reaches doInBackground as urls.
        task.execute("GetFriends.php");
    }

    /**
     * Uploads pictureBytes under fileName for username, with no progress dialog. Each retry
     * resends the same byte array. requestListener may be null.
     */
    public static void uploadAccountPicture(final Activity activity, final String username, final String fileName, final byte[] pictureBytes, final ResponseListener requestListener){
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
            }
            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // The multipart upload is repeated whole on each attempt.
                        result = ServerClient.getInstance().setAccountPictureMultipart(username, fileName, pictureBytes,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {

                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return result;
            }
            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }
            @Override
            protected void onPostExecute(String result) {

                if (activity.isFinishing()) {
                    return;
                }

                // A null result is dropped without any message, unlike the loaders, which show a
                // no-response error.
                if (result == null) {
                    return;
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
                } else if(result.equals("1")){

                    if (requestListener != null)
                        requestListener.onFailure(result);
                }

            }
        };

        // The argument reaches doInBackground as urls.
        task.execute("SetAccountPicture.php");
    }

    /**
     * Asks the server whether chat is enabled between player1 and player2, forwarding
     * includePassword. requestListener must be non-null for any reply outside the sentinel
     * strings.
     */
    public static void checkChatEnabled(final Activity activity, final String player1, final String player2, final boolean includePassword, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
            }
            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerAddress(ipAddress);

                long delay = 1000 + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {
                    try {
                        result = ServerClient.getInstance().getChatEnabled(player1, player2, includePassword,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        if (attemptCounter == MAX_ATTEMPTS) {

                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                return result;
            }
            protected void onProgressUpdate(String... result) {
                super.onProgressUpdate(result);
            }
            @Override
            protected void onPostExecute(String result) {

                // The dialog is created but onPreExecute never shows it, so isShowing is false
                // here and nothing is dismissed.
                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

                if (activity.isFinishing()) {
                    return;
                }

                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    // This chain has no "0" branch, so "0" reaches the listener like any other
                    // reply.
                    AppUtils.showRequestError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    requestListener.onFailure(result);
                }
            }
        };

        // The argument reaches doInBackground as urls.
        task.execute("ChatEnabled.php");
    }
}
