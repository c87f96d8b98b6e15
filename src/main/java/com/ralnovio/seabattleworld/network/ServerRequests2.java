/*
 * Starts asynchronous requests to the game server, one public static method per endpoint, each
 * built from the same three-stage AsyncTask pattern. On the main thread, onPreExecute may show a
 * ProgressDialog. doInBackground then reads the server address and the enable_encryption flag from
 * the default SharedPreferences, passes the address to ServerClient, and calls one ServerClient
 * method up to MAX_ATTEMPTS times, sleeping a jittered, doubling delay after each ServerException.
 * The reply string, or the last exception's message, goes to onPostExecute, which closes the
 * dialog, turns known error strings into AppUtils dialogs and passes most other replies to
 * ResponseListener.onFailure. Each stage checks activity.isFinishing() first, and every method
 * must be called on the main thread.
 */
package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Holds only static entry points. The AsyncTask subclasses built inside each method capture that
 * method's final parameters, so each task keeps the arguments of its own call.
 */
public class ServerRequests2 {
    /**
     * Tag for the single Log.d call, in getRequiredAppVersion.
     */
    private static final String LOG_TAG = "i";
    /**
     * Shared generator for the first retry delay in loadGamesAndStatistics and getUserStatistics.
     * The other methods create a new Random per request, and getOpponentStats declares a local
     * variable of the same name that hides this field.
     */
    private static final Random random = new Random();
    /**
     * Total number of server calls per request, the first included. The loops count from 0 and
     * treat index MAX_ATTEMPTS - 1 as the last, so with 3 there are at most two sleeps. At 1 there
     * would be no sleep, and at 0 no call would be made and every task would return null.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Serves as both the base and the jitter bound: the first delay is RETRY_DELAY_MS +
     * nextInt(RETRY_DELAY_MS), which is 1000 to 1999 ms. Random.nextInt throws
     * IllegalArgumentException for a bound of zero or less, so this value must stay positive.
     */
    private static final int RETRY_DELAY_MS = 1000;

    private ServerRequests2() {
        //Prevents this class from being instantiated.
    }

    /**
     * Requests the front-end server address through ServerClient.getFrontEndServerIp and hands the
     * reply string to responseListener.onFailure. Call it on the main thread, because the
     * ProgressDialog is constructed here and AsyncTask.execute must be invoked there.
     */
    public static void fetchServerIp(final Activity activity, final ResponseListener responseListener) {
        // One dialog per request, captured by the task below. onPreExecute shows this instance and
        // onPostExecute dismisses the same one, so two overlapping calls each get their own
        // dialog.
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // doInBackground runs on a worker thread after onPreExecute has returned. For an
                // activity that is already closing, no network call is made, and the null returned
                // here is later dropped by onPostExecute's own finishing check.
                if (activity.isFinishing()) {
                    return null;
                }
                // Preferences are read on every run rather than cached, so an address changed in
                // settings is picked up by the next request.
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The address is handed to ServerClient once, before the first attempt. If the
                // android_server_ip key is missing, its empty default is passed through unchanged,
                // and the retries reuse whatever was set here.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                // Assigned only by a call that returns. Every other way out of the loop either
                // returns early or leaves this null.
                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // For a first wait of 1500 ms, the first two failures wait 1500, then 3000 ms.
                // The sleeps run on the background thread, so the UI stays responsive. Other
                // AsyncTasks queued on the default serial executor still wait behind this one.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        // debugEnabled holds the enable_encryption preference, default true. It is
                        // read again on each attempt, so a change between attempts applies to the
                        // next call.
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().getFrontEndServerIp(debugEnabled);
                        // A returned reply ends the loop immediately, whatever its content. Error
                        // strings sent by the server are only judged later, in onPostExecute.
                        break;
                    } catch (ServerException e) {
                        // The stack trace prints only when AppConstants.debugEnabled is set.
                        // Otherwise the exception is dropped and the loop decides whether to
                        // retry.
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // On the third failure (i == 2) this method returns null instead of the
                        // exception message. The user therefore sees showNoResponseError rather
                        // than a dialog chosen from the exception text.
                        if (i == MAX_ATTEMPTS - 1) {
                            if ((AppConstants.debugEnabled)) e.printStackTrace();
                            return null;
                        }
                        // The sleep comes before the doubling. From a first delay of 1200 ms the
                        // pauses are 1200 and 2400 ms; the value doubled after the second pause is
                        // never slept, because the next failure is the last.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Catching InterruptedException clears the thread's interrupt flag, so
                            // it is set again here. An interrupt, for example from
                            // AsyncTask.cancel(true), ends the retries with response still null.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // Holds the reply from the first successful attempt, or null when the loop ended
                // through an interrupt.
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
                // onPreExecute runs synchronously inside execute() on the main thread, before any
                // background work. No dialog is shown for an activity that is finishing.
                if (activity.isFinishing()) {
                    return;
                }

                // show() can throw when the activity's window is no longer usable. The exception
                // is swallowed, so the request still runs, only without a visible dialog.
                try {
                    // getText returns a CharSequence, which keeps any styling defined in the
                    // string resource, and setMessage accepts it directly.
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
                // Runs on the main thread with doInBackground's return value. For a finishing
                // activity it returns before touching the dialog, the error dialogs or the
                // listener.
                if (activity.isFinishing()) {
                    return;
                }
                //dismiss the dialog after message received
                try {
                    // The dialog may never have appeared, because onPreExecute returned early or
                    // show() threw. The isShowing check skips dismissal in that case.
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }

                // A null result comes from a finishing activity during doInBackground, an
                // interrupted wait, three failed attempts, or a null reply from ServerClient.
                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("BAD_CONNECTION")) {
                    // This branch matches only the exact string BAD_CONNECTION. Any other non-null
                    // reply, other error strings included, falls through to the listener.
                    AppUtils.showBadConnectionError(activity);
                } else {
                    // The address reply is delivered through onFailure. responseListener is called
                    // without a null check, so a null listener makes this line throw
                    // NullPointerException on the main thread.
                    responseListener.onFailure(result);
                }
            }
        };
        // execute runs onPreExecute at once on this thread, then queues doInBackground on
        // AsyncTask's default executor. A task instance can be executed only once, so each call
        // builds a new one.
        asyncTask.execute("AndroidFrontEndServerIP.php");
    }

    /**
     * Loads friend top scores through ServerClient.getTopScoresFriend for version, rankingType and
     * isDevelopmentMode. Known error strings become AppUtils dialogs; every other reply, the score
     * data included, goes to responseListener.onFailure.
     */
    public static void loadRankings(final Activity activity, final String version, final int rankingType, final boolean isDevelopmentMode, final ResponseListener responseListener) {
        // Created on the calling main thread, so that onPreExecute can show it and onPostExecute
        // can dismiss it.
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // No request is made for a closing activity. The null that results is dropped by
                // the finishing check at the start of onPostExecute.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Sets the ServerClient address from preferences once per request, before any
                // attempt.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // i takes the values 0, 1 and 2, and only failures at 0 and 1 sleep. The pauses
                // therefore add up to at most 1999 + 3998 = 5997 ms and at least 1000 + 2000 =
                // 3000 ms.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        // The enable_encryption flag, default true, is read on every attempt
                        // rather than once per request.
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        // A returned reply ends the loop at once. Even a server error string
                        // counts as a reply here and is interpreted in onPostExecute.
                        response = ServerClient.getInstance().getTopScoresFriend(version, rankingType, isDevelopmentMode, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // After the third failure the exception message becomes the result, and
                        // onPostExecute matches it exactly like a reply. A ServerException whose
                        // message is DB_CON_ERROR shows the database dialog, and a null message
                        // shows the no-response error.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // Failures at index 0 and 1 wait before the retry. Starting from 1800 ms,
                        // the waits are 1800 and 3600 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and the loop ends. response is still
                            // null, so the user later sees the no-response error if the activity
                            // is alive.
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
                // Main-thread setup before the background work, skipped for a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                // Any exception from setMessage or show is swallowed, so the request goes ahead
                // without a dialog.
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
                // The finishing check comes first, so for a closing activity neither the dialog
                // nor the listener is touched.
                if (activity.isFinishing()) {
                    return;
                }

                //dismiss the dialog after message received
                try {
                    // Only a dialog that is actually on screen is dismissed, because onPreExecute
                    // may have skipped or failed to show it.
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }

                // The checks run top to bottom and the first exact, case-sensitive match wins.
                // Each known string maps to one AppUtils dialog, and only unmatched replies reach
                // the listener.
                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    // Codes are compared as whole strings. -1 matches, but -1 followed by a
                    // newline does not and would reach the listener.
                    AppUtils.showRequestError(activity);
                } else if (result.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // Unmatched replies, the rankings among them, go to onFailure;
                    // responseListener must not be null.
                    responseListener.onFailure(result);
                }
            }
        };
        // Started with no arguments; doInBackground takes everything it needs from the captured
        // parameters and the preferences.
        asyncTask.execute();
    }

    /**
     * Calls ServerClient.disableNewGameIndicator for username without any progress dialog. Error
     * strings still produce AppUtils dialogs. Other replies reach responseListener only when it is
     * not null, so the listener is optional here.
     */
    public static void disableNewGameIndicator(final Activity activity, final String username, final ResponseListener responseListener) {
        // No ProgressDialog is involved, so onPreExecute and onPostExecute only guard against a
        // finishing activity.
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets neither a request nor an error dialog.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The address is refreshed from preferences once, before the first attempt.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // Up to three calls, with sleeps that double from a start between 1000 and 1999
                // ms.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().disableNewGameIndicator(username, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // On the third failure the exception message is returned. If the
                        // ServerException carries no message, this is null and the no-response
                        // error follows.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // With a first delay of 1000 ms, the retries start after 1000 ms and then
                        // after 2000 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Restores the cleared interrupt flag and ends the loop with response
                            // null.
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
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String result) {
                // For a closing activity nothing is shown and the listener is not called.
                if (activity.isFinishing()) {
                    return;
                }

                // null here comes from a finishing activity, an interrupted wait or a null reply.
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
                    // The null check lets callers pass no listener. The reply is then simply
                    // discarded after the error checks.
                    if (responseListener != null)
                        responseListener.onFailure(result);
                }
            }
        };
        // Must be called on the main thread; onPreExecute runs inside this call.
        asyncTask.execute("AndroidDisableNewGameIndicator.php");
    }

    /**
     * Sends four purchase counts for username, with password, through
     * ServerClient.updatePurchases. Known error strings show dialogs and any other reply goes to
     * responseListener.onFailure. Unlike most methods here, the background stage has no finishing
     * check.
     */
    public static void upgradePurchases(final Activity activity, final String username, final String password, final int freeRefillPurchases, final int freeExtraSquaresPurchases, final int freeRadarPurchases, final int freeDarkSquaresPurchases, final ResponseListener responseListener) {
        // Shown in onPreExecute and dismissed in onPostExecute; both callbacks use this captured
        // instance.
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                // With no isFinishing check here, the update is sent even when the activity is
                // closing; only the UI steps check it.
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
                        // The four counts are passed as given; nothing in this method checks their
                        // sign or range.
                        response = ServerClient.getInstance().updatePurchases(username, password, freeRefillPurchases, freeExtraSquaresPurchases, freeRadarPurchases, freeDarkSquaresPurchases, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // The third failure returns the exception message as the result, for
                        // onPostExecute to match against the reply table.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // Each failure before the last sleeps the current delay and then doubles
                        // it, for example 1300 ms and then 2600 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // An interrupt ends the retries. response stays null and leads to the
                            // no-response error.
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
                // Nothing is shown for an activity that is already finishing.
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
                try {
                    if (pDialog != null && pDialog.isShowing()) {
                        // The dialog is dismissed before the finishing check, so it is closed even
                        // when the activity is going away. dismiss() can throw once the window is
                        // gone, so it is wrapped like show().
                        pDialog.dismiss();
                    }
                } catch (Exception e) {
                    if ((AppConstants.debugEnabled)) e.printStackTrace();
                }

                // Checked only after the dialog has been dismissed, so a closing activity loses
                // its dialog but gets no error dialog and no callback.
                if (activity.isFinishing()) {
                    return;
                }

                // This table tests -1 before SERVER_BAD_CONNECTION and has no DB_SELECT_DB_ERROR
                // case, so that string reaches the listener as an ordinary reply.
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
                    // responseListener must be non-null; it receives every unmatched reply.
                    responseListener.onFailure(result);
                }
            }
        };
        // Runs onPreExecute immediately, then the background call on AsyncTask's executor.
        asyncTask.execute("UpdatePurchases.php");
    }

    /**
     * Adds the player with id friendIdToAdd to username's list through ServerClient.addFriend.
     * Error strings show AppUtils dialogs, an empty reply shows the no-such-player dialog, and any
     * other reply goes to responseListener.onFailure.
     */
    public static void addFriend(final Activity activity, final String version, final String username, final int friendIdToAdd, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // No network call for a finishing activity; the null result is then dropped by
                // onPostExecute.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The ServerClient address is taken from preferences before the first attempt.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        // friendIdToAdd is sent as an int; version and username are passed through
                        // unchanged, with the encryption flag read for this attempt.
                        response = ServerClient.getInstance().addFriend(version, username, friendIdToAdd, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // The final failure's message is returned and goes through the same reply
                        // table as a real reply.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // Starting at 1900 ms, the pauses are 1900 and 3800 ms, 5700 ms in total
                        // before the last attempt.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and the loop stops with response
                            // null.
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
                // Returns before dismissing for a finishing activity, so no UI work is done on it.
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

                // Each test is an exact match, so at most one branch can apply, and the order only
                // decides which check runs first.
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
                    // An empty reply is treated as an unknown player and shown with two string
                    // resources. None of the earlier branches can match an empty string.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.no_such_player), activity.getString(R.string.user_is_not_reg));
                } else {
                    // Every non-empty unmatched reply goes to the listener, which must not be
                    // null.
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute("AddFriend.php");
    }

    /**
     * Overload of loadRankings that also sends username and calls ServerClient.getCountryScores
     * rather than getTopScoresFriend. The dialog text and the reply handling are the same.
     */
    public static void loadRankings(final Activity activity, final String version, final String username, final int rankingType, final boolean isDevelopmentMode, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // A finishing activity gets no request, and the task returns null.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The address is read from preferences and passed to ServerClient before the loop.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        // rankingType and isDevelopmentMode are forwarded unchanged, together with
                        // the encryption flag read on each attempt.
                        response = ServerClient.getInstance().getCountryScores(version, username, rankingType, isDevelopmentMode, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // After the third failure the exception text becomes the result.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // A first delay of 1100 ms gives pauses of 1100 and 2200 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag; response remains null.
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
                // For a finishing activity this returns before dismissal and before any callback.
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

                // A null result from a finishing activity, an interrupt or a null reply shows the
                // no-response error.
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
                    // Unmatched replies reach onFailure; responseListener is required.
                    responseListener.onFailure(result);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Asks ServerClient.getAllActiveGamesCount for username's active game count under version.
     * After the usual error checks, the reply goes to responseListener.onFailure.
     */
    public static void getActiveGamesCount(final Activity activity, final String version, final String username, final ResponseListener responseListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // No call for a closing activity.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The address from preferences is handed to ServerClient before any attempt.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // The loop ends with a reply, with the last exception's message returned directly,
                // or with null after an interrupt.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        response = ServerClient.getInstance().getAllActiveGamesCount(version, username, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // A failure at index 2 returns its message for matching in onPostExecute.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // A jitter draw of 700 gives pauses of 1700 ms and then 3400 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Interrupt: flag restored, loop ended, response null.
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
                // A closing activity gets no dialog work and no callback.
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
                    // The count arrives as a string and is handed on unparsed; the listener must
                    // not be null.
                    responseListener.onFailure(result);
                }
            }
        };
        // Must be called on the main thread.
        asyncTask.execute("GetAllActiveGamesCount.php");
    }

    /**
     * Adds a friend by e-mail address through ServerClient.addFriendWithEmail and reports every
     * outcome itself: error dialogs, three reply-specific dialogs, or a toast. It takes no
     * listener, so the caller never receives the reply.
     */
    public static void addFriendByEmail(final Activity activity, final String version, final String username, final String friendEmailToAdd) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                // A finishing activity gets no request.
                if (activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The address is set once, before the retries.
                ServerClient.getInstance().setServerIp(preferences.getString("android_server_ip", ""));

                String response = null;
                //  create instance of Random class
                Random rand = new Random();
                // Pick a random start delay in [1000, 2000) ms; it doubles after every failed attempt.
                long delay = rand.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        boolean debugEnabled = preferences.getBoolean("enable_encryption", true);
                        // friendEmailToAdd is sent as given; nothing here checks its format.
                        response = ServerClient.getInstance().addFriendWithEmail(version, username, friendEmailToAdd, debugEnabled);
                        break;
                    } catch (ServerException e) {
                        if ((AppConstants.debugEnabled)) e.printStackTrace();
                        // The final failure's message becomes the result.
                        if (i == MAX_ATTEMPTS - 1) return e.getMessage();
                        // A start of 1250 ms gives pauses of 1250 and 2500 ms.
                        try {
                            //  Retry after some wait time
                            Thread.sleep(delay);
                            delay = delay * 2;
                        } catch (InterruptedException ie) {
                            // Interrupt ends the loop with response null.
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
                // For a finishing activity the dialog is not dismissed here and nothing else is
                // shown.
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
                    // An empty reply is shown as the no-such-player dialog.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.no_such_player), activity.getString(R.string.user_is_not_reg));
                } else if (result.equals("10001")) {
                    // The reply 10001 is matched as a string and shown as the already-in-list
                    // message.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.sea_battle_world), activity.getString(R.string.user_already_in_list));
                } else if (result.equals("2")) {
                    // The reply 2 shows the user-not-found message. Because -1 and 0 are tested
                    // earlier, only these exact strings reach this point.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.sea_battle_world), activity.getString(R.string.user_not_found));
                } else {
                    // Any other reply, whatever its content, is treated as success and shown as a
                    // toast.
                    AppUtils.showToast(activity, activity.getString(R.string.added_user_to_your_list));
                }
            }
        };
        asyncTask.execute("AddFriendWithEmail.php");
    }

    /**
     * Calls ServerClient.blockUser with the user id string, its hash and email. Error strings show
     * dialogs and other replies go to listener.onFailure. Its retry loop is a while loop driven by
     * continue and break instead of a counted for loop.
     */
    public static void blockEmail(final Activity activity, final String userIdString, final String userIdHash, final String email,
                                   final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // Runs inside execute on the main thread; a finishing activity gets no dialog.
                if(activity.isFinishing()) return;

                // Failures while showing the dialog are swallowed, so the request still starts.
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
                // For a closing activity there is no address lookup and no call.
                if(activity.isFinishing()) return null;

                // The address is read and handed over before the loop; the encryption flag is read
                // separately on each attempt.
                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Stays null unless blockUser returns; the interrupt path leaves it null.
                String response = null;
                // Counts failures that were followed by a completed sleep, so the third failure is
                // seen while this is 2.
                int attempts = 0;
                // A new random offset per request spreads retries from different clients. For
                // example, an offset of 500 gives waits of 1500 and 3000 ms, 4.5 s in all before
                // the third failure.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    // A returning call skips the catch and reaches the break after it. A failure
                    // followed by a completed sleep uses continue to try again. An interrupted
                    // sleep falls through to that same break.
                    try {
                        response = ServerClient.getInstance().blockUser(userIdString, userIdHash, email,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // Checked before sleeping, so the last failure returns at once without a
                        // final pause.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // The sleep runs on the background thread, so the UI keeps working.
                            Thread.sleep(delayMs);
                            // The delay doubles after each completed pause and attempts advances
                            // only then; continue skips the break below.
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // The flag is restored and control falls through to the break, so the
                            // task returns null.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Reached after a successful call or an interrupted sleep; both end the loop
                    // here.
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
                // Dismissal comes before the finishing check, so the dialog is closed even for an
                // activity that is going away.
                try {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                // After dismissal, a finishing activity gets no error dialog and no callback.
                if(activity.isFinishing()) return;

                if (response == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (response.equals("0")) {
                    // The reply 0 shows the request-failed dialog for this request.
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null; it receives every reply the table does not match.
                    listener.onFailure(response);
                }
            }

        }.execute("blockEmail");

    }

    /**
     * Requests messages after lastMessageId through ServerClient.getMessages, without any dialog.
     * Error strings show dialogs, an empty reply is ignored, and any other reply goes to
     * listener.onFailure.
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
                // A finishing activity gets no request.
                if(activity.isFinishing()) return null;

                // Same per-request address refresh and retry schedule as in blockEmail.
                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // null until a call returns.
                String response = null;
                int attempts = 0;
                // First pause between 1000 and 1999 ms, doubled after each completed pause.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // deviceId and lastMessageId are forwarded unchanged; the encryption flag
                        // is read again on each attempt.
                        response = ServerClient.getInstance().getMessages(userIdString, userIdHash, deviceId, lastMessageId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The third failure returns the message without a further sleep.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // A start of 1600 ms gives pauses of 1600 and 3200 ms, 4.8 s in all.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupt restores the flag and falls through to the break with
                            // response null.
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Single exit for both success and interrupt.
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
                // With no dialog to dismiss, the finishing check is the first step.
                if(activity.isFinishing()) return;

                // A null result shows the no-response error even though this request runs without
                // a progress dialog.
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
                    // An empty reply neither shows a dialog nor reaches the listener. Any other
                    // unmatched reply is delivered, so listener must not be null whenever a
                    // non-empty reply is possible.
                    listener.onFailure(response);
                }
            }

        }.execute("GetMessagesUTF8.php");

    }

    /**
     * Converts a guest account to a registered one. With a recoveryKey it calls
     * ServerClient.convertGuestUser, otherwise convertGuestUserEmail. Replies 1, 2 and 3 show
     * their own dialogs, 0 goes to listener.onFailure, and any other unmatched reply ends with no
     * action.
     */
    public static void convertGuestUser(final Activity activity, final String userIdString, final String userIdHash,
                                          final String guestNickname, final String email, final String recoveryKey,
                                          final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
                if(activity.isFinishing()) return;

                try {
                    // The dialog text is a literal string rather than a resource, so it reads the
                    // same in every locale.
                    progressDialog.setMessage("Converting Account");
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                // A closing activity gets no request.
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                // A jitter draw of 300 gives pauses of 1300 ms and 2600 ms.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // Only null counts here: any non-null recoveryKey, even an empty one,
                        // selects convertGuestUser, while null selects the e-mail-only call, which
                        // takes no key.
                        if (recoveryKey != null) {
                            response = ServerClient.getInstance().convertGuestUser(userIdString, userIdHash, guestNickname,
                                    email, recoveryKey,
                                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                            .getBoolean("enable_encryption", true));
                        } else {
                            response = ServerClient.getInstance().convertGuestUserEmail(userIdString, userIdHash, guestNickname, email,
                                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                            .getBoolean("enable_encryption", true));
                        }
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The third failure returns the exception message without sleeping.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored and the loop ends through the break
                            // below, returning null.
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
                // The finishing check comes before dismissal, so a closing activity's dialog is
                // left untouched and no callback is made.
                if(activity.isFinishing()) return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                // Replies that match none of the branches fall off the end of the chain with no
                // dialog and no callback; 0 is handled separately, last.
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
                    // The reply 3 shows a blocked-device dialog whose title and text are literal
                    // strings.
                    AppUtils.showMessageDialog(activity,
                            "Device Blocked", "This device has been misusing Example Arcade and may no longer connect.");
                } else if (response.equals("1")) {
                    // The reply 1 shows the e-mail-already-registered dialog.
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.this_email_address_already_reg));
                } else if (response.equals("2")) {
                    // The reply 2 shows the nickname-taken dialog.
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.nickname_occupied_info));
                } else if (response.equals("0")) {
                    // "0" is checked last and, unlike in blockEmail, goes to the listener rather
                    // than to showRejectedError.
                    listener.onFailure(response);
                }
            }

        }.execute("ConvertGuestUser.php");

    }

    /**
     * Sends the device id, push id, OS version and OS name for a user through
     * ServerClient.updateUserDevice. It shows nothing, and onPostExecute does nothing with the
     * reply, so the outcome, error strings included, goes no further than this task.
     */
    public static void updateUser(final Activity activity, final String userIdString, final String userIdHash, final String deviceId, final String pushId,
                                   final String userOSVersion, final String userMobileOS) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;
            }
            @Override
            protected String doInBackground(String... params) {
                // A closing activity gets no request.
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                // First pause 1000 to 1999 ms, doubled after each completed pause.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // All six values are passed as given, with the encryption flag read on
                        // each attempt.
                        response = ServerClient.getInstance().updateUserDevice(userIdString, userIdHash, deviceId, pushId, userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The third failure returns its message, which onPostExecute then receives
                        // without acting on it.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // A start of 1400 ms gives pauses of 1400 and 2800 ms.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupt: flag restored, then the break below ends the loop.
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
     * Registers a guest account through ServerClient.registerGuestUser with a nickname, device
     * identifiers, a push id and OS details. Known error strings show dialogs; every other reply
     * goes to listener.onFailure.
     */
    public static void registerGuestUser(final Activity activity, final String deviceIdString,
                                      final String nickname, final String deviceId, final String pushId,
                                      final String userOSVersion, final String userMobileOS,
                                      final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;

                try {
                    // Literal dialog text, shown the same in every locale.
                    progressDialog.setMessage("Creating Account");
                    progressDialog.show();
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(String... params) {
                // No request for a finishing activity.
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                // A jitter draw of 0 gives pauses of exactly 1000 and 2000 ms, the shortest
                // possible schedule.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // deviceIdString and deviceId are separate arguments, and both are sent as
                        // given.
                        response = ServerClient.getInstance().registerGuestUser(deviceIdString, nickname, deviceId, pushId,
                                userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The last failure returns the message at once.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupt ends the loop with response null.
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
                // The finishing check comes before dismissal, so a closing activity's dialog is
                // not touched.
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
                    // Here the reply 0 shows the request-failed dialog.
                    AppUtils.showRequestFailed(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // Any reply not matched above reaches the listener, as in blockEmail.
                    listener.onFailure(response);
                }
            }

        }.execute("RegGuestUser.php");

    }

    /**
     * Sends field1 to field4 and pushId for a user through ServerClient.updateUserDeviceAndToken.
     * Like the seven-argument updateUser, it shows nothing and passes the reply to no one.
     */
    public static void updateUserFields(final Activity activity, final String userIdString, final String userIdHash,
                                          final String field1, final String field2, final String field3, final String field4,
                                          final String pushId) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if(activity.isFinishing()) return;
            }
            @Override
            protected String doInBackground(String... params) {
                // A closing activity gets no request.
                if(activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                String response = null;
                int attempts = 0;
                // Same jittered start, 1000 to 1999 ms.
                long delayMs = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Retry with exponential backoff.
                while (attempts < MAX_ATTEMPTS) {
                    try {
                        // The four fields and pushId are passed in order, with the encryption flag
                        // read on each attempt.
                        response = ServerClient.getInstance().updateUserDeviceAndToken(userIdString, userIdHash, field1, field2, field3, field4, pushId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The third failure returns at once.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // A start of 1700 ms gives pauses of 1700 and 3400 ms.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            // After an interrupt the flag is restored, response is set to null and
                            // the break below ends the loop.
                            Thread.currentThread().interrupt();
                            response = null;
                        }
                    }
                    break;
                }
                // Returned to an onPostExecute that does not use it.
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
     * Sends field1 to field5 for a user through ServerClient.updateUserPassword while a dialog is
     * shown. Error strings show dialogs; only the reply 1 reaches listener.onFailure, and other
     * replies end with no action.
     */
    public static void updateUserWithDialog(final Activity activity, final String userIdString,
                                                 final String userIdHash, final String field1,
                                                 final String field2, final String field3,
                                                 final String field4, final String field5,
                                                 final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity gets no request.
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
                        // The five fields are passed as given, in order.
                        response = ServerClient.getInstance().updateUserPassword(userIdString, userIdHash, field1, field2, field3, field4, field5,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The third failure returns its message for the reply table.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // A start of 1150 ms gives pauses of 1150 and 2300 ms.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupt: flag restored and response set to null before the break.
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
                // The finishing check comes before dismissal here.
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
                    // Only the exact reply 1 is passed on; listener must be non-null for that
                    // case.
                    listener.onFailure(response);
                }
            }

        }.execute("UpdateUser.php");

    }

    /**
     * Registers a full account with email and password through ServerClient.registerUser. Replies
     * 1 and 2 show registration-failed dialogs, 0 goes to listener.onFailure, known error strings
     * show their dialogs, and other replies produce nothing.
     */
    public static void registerUser(final Activity activity, final String email, final String password,
                                final String deviceIdString, final String nickname, final String deviceId,
                                final String pushId, final String userOSVersion, final String userMobileOS,
                                final ResponseListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity gets no request.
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
                        // The password is passed through as given, together with the
                        // enable_encryption flag read on each attempt.
                        response = ServerClient.getInstance().registerUser(email, password, deviceIdString, nickname, deviceId, pushId,
                                userOSVersion, userMobileOS,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                    } catch (ServerException error) {
                        if (AppConstants.debugEnabled)
                            error.printStackTrace();

                        // The final failure returns its message.
                        if (attempts == MAX_ATTEMPTS - 1) {
                            return (error.getMessage());
                        }
                        try {
                            // A start of 1450 ms gives pauses of 1450 and 2900 ms.
                            Thread.sleep(delayMs);
                            delayMs *= 2;
                            attempts++;
                            response = null;
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupt: flag restored, response null, loop ended by the break.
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
                // Dismissal comes before the finishing check, as in blockEmail, so the dialog is
                // always closed.
                try {
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled)
                        e.printStackTrace();
                }

                // After dismissal, a finishing activity skips every dialog and the callback.
                if(activity.isFinishing()) return;

                if (response == null) {
                    // 0 is not part of the error chain here; it is tested last and goes to the
                    // listener.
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
                    // These two dialogs match convertGuestUser, so the same reply codes mean the
                    // same thing for both registration paths.
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.this_email_address_already_reg));
                } else if (response.equals("2")) {
                    // The reply 2 shows the nickname-taken dialog.
                    AppUtils.showMessageDialog(
                            activity,
                            activity.getString(R.string.registration_failed),
                            activity.getString(R.string.nickname_occupied_info));
                } else if (response.equals("0")) {
                    // Only 0 reaches the listener; replies outside the listed codes are ignored.
                    listener.onFailure(response);
                }
            }

        }.execute("RegUser.php");

    }

    /**
     * Loads the month's friend rankings through ServerClient.getFriendMonthRankings, filtered by
     * country and by recent activity, with forceRefresh passed through. Error strings show dialogs
     * and other replies go to requestListener.onFailure.
     */
    public static void loadFriendMonthRankings(final Activity activity, final String filterByCountry, final int filterByActiveInLast, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

                // No dialog for a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading_rankings));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                // Declared before the finishing check, so the early return and the interrupt path
                // both yield null.
                String rnk = null;

                if (activity.isFinishing()) {
                    return rnk;
                }

                // Kept in a local variable, so the address and the encryption flag are read from
                // the same preferences object.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // The first wait is 1000 ms plus a random 0 to RETRY_DELAY_MS - 1 ms, so it falls
                // between 1000 and 1999 ms. It doubles after every failed attempt: starting at
                // 1500 ms, the first two failures sleep 1500 and 3000 ms, 4.5 s in all, before the
                // third one returns.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                // Success breaks out, the third failure returns, and an interrupted pause breaks
                // with rnk still null; a completed pause simply lets the loop run again.
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // filterByActiveInLast is sent as an int and forceRefresh as a boolean,
                        // both unchanged.
                        rnk = ServerClient.getInstance().getFriendMonthRankings(filterByCountry, filterByActiveInLast, forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (attemptCounter == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }

                        // attemptCounter grows only after a completed pause, so an interrupted
                        // pause leaves it as it was before the break.
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Restores the interrupt flag before leaving the loop.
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

                // The finishing check comes before dismissal.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // A null result arrives here when the wait between attempts was interrupted.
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
                    // requestListener must be non-null.
                    requestListener.onFailure(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Same flow as loadFriendMonthRankings, for the rankings of one username.
     */
    public static void loadRankingsForUser(final Activity activity, final String username, final String filterByCountry, final int filterByActiveInLast, final boolean forceRefresh, final ResponseListener requestListener){
        // Shown during the getCountryMonthRankings call and dismissed in onPostExecute.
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
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                String rnk = null;

                // rnk is still null here, so a finishing activity yields a null result.
                if (activity.isFinishing()) {
                    return rnk;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // A jitter draw of 999 gives pauses of 1999 and 3998 ms, the longest case at 5997
                // ms in all.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // username comes first, followed by the same filters as in
                        // loadFriendMonthRankings.
                        rnk = ServerClient.getInstance().getCountryMonthRankings(username, filterByCountry,
                                filterByActiveInLast, forceRefresh, sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored and loop ended with rnk null.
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

                // For a finishing activity this returns before dismissal and callbacks.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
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
                    // requestListener must be non-null.
                    requestListener.onFailure(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Loads the game configuration: the default one for an empty configurationKey, otherwise the
     * one named by the key. It dismisses its dialog before checking isFinishing, and other replies
     * go to requestListener only when it is not null.
     */
    public static void loadGameConfiguration(final Activity activity, final String configurationKey, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                // A closing activity gets no request.
                if (activity.isFinishing()) {
                    return result;
                }

                // Unlike most methods, the address is not set before the loop; only the keyed
                // branch below sets it, and it does so on each attempt.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // An empty key requests the default configuration
                        if (configurationKey.equals("")) {
                            // configurationKey must not be null: equals would throw
                            // NullPointerException, which is not a ServerException and so escapes
                            // doInBackground. For the empty key setServerIp is not called at all.
                            result = ServerClient.getInstance().getGameConfiguration(
                                    sharedPref.getBoolean("enable_encryption", true));
                        } else {
                            // The address is refreshed on every attempt in this branch, so a
                            // preference change between retries applies to the next call.
                            ServerClient.getInstance().setServerIp(sharedPref.getString("android_server_ip", ""));
                            result = ServerClient.getInstance().getGameConfiguration(configurationKey,
                                    sharedPref.getBoolean("enable_encryption", true));
                        }
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1350 ms gives pauses of 1350 and 2700 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, result still null.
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

                // Dismissed first, so the dialog closes even for a finishing activity.
                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // After dismissal, a closing activity gets no further UI.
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
                    // The null check makes requestListener optional.
                    if (requestListener != null)
                        requestListener.onFailure(result);
                }
            }
        };
        task.execute("GameConfiguration.php");
    }

    /**
     * Loads the list of user countries through ServerClient.getUserCountries, with forceRefresh
     * passed through. Error strings show dialogs and other replies go to
     * requestListener.onFailure.
     */
    public static void loadUserCountries(final Activity activity, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {

                String rnk = null;

                // rnk is still null, so a closing activity yields null.
                if (activity.isFinishing()) {
                    return rnk;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // First pause 1000 to 1999 ms, doubled after each completed pause.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // The encryption flag comes from the preferences object held in
                        // sharedPref.
                        rnk = ServerClient.getInstance().getUserCountries(forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1050 ms gives pauses of 1050 and 2100 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, loop ended.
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

                // The finishing check comes before dismissal.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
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
                    // requestListener must be non-null.
                    requestListener.onFailure(result);
                }
            }
        };
        task.execute("GetUserCountries.php");
    }

    /**
     * Loads games and statistics for username through ServerClient.getGamesAndStatistics. The
     * dialog appears only when loadingGamePrompts is true; error strings show dialogs and other
     * replies go to requestListener.onFailure.
     */
    public static void loadGamesAndStatistics(final Activity activity, final String username, final boolean loadingGamePrompts, final boolean forceRefresh, final ResponseListener requestListener){
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                // A finishing activity gets no dialog.
                if (activity.isFinishing()) {
                    return;
                }

                // With loadingGamePrompts false the dialog is never shown, and onPostExecute's
                // isShowing check then skips dismissal.
                if (loadingGamePrompts){
                    try {
                        pDialog.setMessage(activity.getString(R.string.loading_games));
                        pDialog.show();
                    } catch (Exception e){
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                // A closing activity gets no request.
                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // Uses the class-level random instead of a new Random, with the same range of 1000
                // to 1999 ms.
                long delay = RETRY_DELAY_MS + random.nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {
                    try {
                        // forceRefresh is forwarded unchanged.
                        result = ServerClient.getInstance().getGamesAndStatistics(username,
                                forceRefresh, sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        // Stack traces are printed only for the final failure here; earlier
                        // failures retry without any output.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) {
                                e.printStackTrace();
                            }
                            return e.getMessage();
                        }

                        try {
                            // A start of 1550 ms gives pauses of 1550 and 3100 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, result null.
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

                // The finishing check comes before dismissal.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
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

                    // requestListener must be non-null.
                    requestListener.onFailure(result);
                }
            }
        };

        task.execute("GetGamesAndStatistics.php");
    }

    /**
     * Loads username's friend list through ServerClient.getFriends, with forceRefresh passed
     * through. Error strings show dialogs and other replies go to requestListener.onFailure.
     */
    public static void getFriends(final Activity activity, final String username, final boolean forceRefresh, final ResponseListener requestListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    pDialog.setMessage(activity.getString(R.string.loading_friends));
                    pDialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            protected String doInBackground(String... urls) {
                String result = null;

                // A closing activity yields null without a request.
                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // The encryption flag is read from sharedPref on each attempt.
                        result = ServerClient.getInstance().getFriends(username, forceRefresh,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {

                            return e.getMessage();
                        }

                        try {
                            // A start of 1650 ms gives pauses of 1650 and 3300 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, loop ended.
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

                // The finishing check comes before dismissal.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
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

                    // requestListener must be non-null.
                    requestListener.onFailure(result);
                }
            }
        };

        task.execute("GetFriends.php");
    }

    /**
     * Uploads pictureBytes as username's account picture under fileName through
     * ServerClient.setAccountPictureMultipart, without a dialog. Only the reply 1 reaches
     * requestListener, and only when it is not null; a null result ends with no message.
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

                // A closing activity gets no upload.
                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {

                    try {
                        // Each retry sends the whole byte array again; nothing here limits its
                        // size.
                        result = ServerClient.getInstance().setAccountPictureMultipart(username, fileName, pictureBytes,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {

                            return e.getMessage();
                        }

                        try {
                            // A start of 1750 ms gives pauses of 1750 and 3500 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, result null.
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

                if (result == null) {
                    // A null result returns without any message, where most methods here show the
                    // no-response error.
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

                    // Only the exact reply 1 is forwarded; other unmatched replies produce
                    // nothing.
                    if (requestListener != null)
                        requestListener.onFailure(result);
                }

            }
        };

        task.execute("SetAccountPicture.php");
    }

    /**
     * Asks ServerClient.getChatEnabled whether chat is enabled between player1 and player2, with
     * includePassword passed through. Error strings show dialogs; every other reply, 0 included,
     * goes to requestListener.onFailure.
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

                // A closing activity gets no request.
                if (activity.isFinishing()) {
                    return result;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String ipAddress = sharedPref.getString("android_server_ip", "");

                ServerClient.getInstance().setServerIp(ipAddress);

                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                int attemptCounter = 0;
                while (attemptCounter < MAX_ATTEMPTS) {
                    try {
                        // The players and includePassword are forwarded unchanged.
                        result = ServerClient.getInstance().getChatEnabled(player1, player2, includePassword,
                                sharedPref.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (attemptCounter == MAX_ATTEMPTS - 1) {

                            return e.getMessage();
                        }

                        try {
                            // A start of 1850 ms gives pauses of 1850 and 3700 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                            attemptCounter++;
                        } catch (InterruptedException ex) {

                            // Interrupt: flag restored, loop ended.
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

                // Runs before the finishing check and acts only if the dialog is showing.
                try {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // After that step, a closing activity gets no further UI.
                if (activity.isFinishing()) {
                    return;
                }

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
                    // With no 0 branch, that reply reaches the listener too; requestListener must
                    // not be null.
                    requestListener.onFailure(result);
                }
            }
        };

        task.execute("ChatEnabled.php");
    }

    /**
     * Loads statistics for userName against opponentUserName through
     * ServerClient.getOpponentStats. onPreExecute shows the dialog without a finishing check, and
     * onPostExecute dismisses it before checking. Other replies go to responseListener.onFailure.
     */
    public static void getOpponentStats(final Activity activity, final String userName, final String opponentUserName, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            // Field of the anonymous task: doInBackground writes the reply here and returns it,
            // and onPostExecute's parameter of the same name hides it.
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                // This local Random has the same name as the class field and hides it within
                // doInBackground.
                Random random = new Random();
                // The first pause is a random 1000 to 1999 ms and doubles after each failed
                // attempt. A first draw of 1500 gives pauses of 1500 and then 3000 ms. The
                // random start keeps clients that failed at the same moment from all retrying at
                // the same moment.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                // This makes at most MAX_ATTEMPTS (3) server calls. A ServerException leads to a
                // pause and another try, and any other exception is not caught here. If every
                // attempt throws, the last exception's message is returned.
                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // A returned reply is stored in the field and ends the loop.
                        result = ServerClient.getInstance().getOpponentStats(userName, opponentUserName, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1450 ms gives pauses of 1450 and 2900 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }

                    }
                }
                // Holds the reply, or null when no call returned.
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }


            @Override
            protected void onPreExecute() {
                // No isFinishing check precedes this, so showing is attempted even for a closing
                // activity, and the try absorbs a failure.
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
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                // After dismissal, a closing activity gets no error dialog or callback.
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
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("GetOpponentStats.php");

    }

    /**
     * Records achievementName with achievementInfo for userName through
     * ServerClient.saveAchievement. There is no dialog and no listener: error strings show
     * dialogs, and every other reply, 1 included, ends without any action.
     */
    public static void saveAchievement(final Activity activity, final String userName, final String achievementName, final String achievementInfo) {

        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // The three strings are passed as given.
                        result = ServerClient.getInstance().saveAchievement(userName, achievementName, achievementInfo, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1200 ms gives pauses of 1200 and 2400 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            break;
                        }

                    }
                }
                // The reply, or null when no call returned.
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

                // A null result shows the no-response error even though this request has no
                // progress dialog.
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
                     //ok
                }
            }
        };
        updateTask.execute("SaveAchievement.php");
    }

    /**
     * Removes opponentUserName from userName's friends through ServerClient.removeFriend with
     * token. Error strings show dialogs; any other reply shows the user-removed toast and then
     * reaches responseListener.onFailure.
     */
    public static void deleteFriend(final Activity activity, final String userName, final String opponentUserName, final String token, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // token is passed as given, after the two names.
                        result = ServerClient.getInstance().removeFriend(userName, opponentUserName, token, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1950 ms gives pauses of 1950 and 3900 ms.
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
                // No dialog for a finishing activity.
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
                // The finishing check comes before dismissal.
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
                    // Every unmatched reply is taken as success: the toast appears first, then the
                    // listener is called.
                    AppUtils.showToast(activity, activity.getString(R.string.user_removed));
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("RemoveFriend.php");
    }

    /**
     * Sends a message with subject and messageContent from userName to toUser through
     * ServerClient.sendMessage. Error strings show dialogs; other replies go to
     * responseListener.onFailure.
     */
    public static void sendMessage(final Activity activity, final String userName, final String toUser, final String subject, final String messageContent, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity sends nothing.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // subject and messageContent are sent as given; nothing here checks their
                        // length.
                        result = ServerClient.getInstance().sendMessage(userName, toUser, subject, messageContent, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1600 ms gives pauses of 1600 and 3200 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            // Interrupt: flag restored, result null.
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
                // No dialog for a finishing activity.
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
                // The finishing check comes before dismissal.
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
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("SendMessageUTF8.php");
    }

    /**
     * Looks up opponentUsername for userName through ServerClient.searchUser, with checkAvatar
     * passed through. A null result shows a communication-error dialog, an empty reply an
     * explanatory dialog, and any other unmatched reply goes to responseListener.onFailure.
     */
    public static void searchUser(final Activity activity, final String userName, final String opponentUsername, final boolean checkAvatar, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> searchTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no search.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        // replaceAll(" ", "") removes every space before sending, so Sea Wolf is
                        // searched as SeaWolf; only the space character is removed, not tabs. A
                        // null opponentUsername throws NullPointerException here, outside the
                        // ServerException catch.
                        result = ServerClient.getInstance().searchUser(userName, opponentUsername.replaceAll(" ", ""), checkAvatar, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }
                        try {
                            // A start of 1300 ms gives pauses of 1300 and 2600 ms.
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
                // No dialog for a finishing activity.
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
                // The finishing check comes before dismissal.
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
                    // Instead of showNoResponseError, a null result shows a communication-error
                    // dialog built from two string resources.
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
                    // The message uses the name as typed, spaces included, not the stripped form
                    // that was sent, and its text is a literal string.
                    AppUtils.showMessageDialog(activity, "No Such Player", opponentUsername + " is not a registered Sea Battle World player. You can invite the person to Sea Battle World by clicking the 'Invite player' button.");
                } else {
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        searchTask.execute("SearchUser.php");
    }

    /**
     * Fetches the message count and required app version for userName through
     * ServerClient.getMessageCountAndRequiredAppVersion, with playChallengeAlert passed through.
     * There is no dialog; error strings show dialogs and other replies go to
     * responseListener.onFailure.
     */
    public static void getMessageCountAndAppVersion(final Activity activity, final String userName, final boolean playChallengeAlert, final ResponseListener responseListener) {

        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getMessageCountAndRequiredAppVersion(userName, playChallengeAlert, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1100 ms gives pauses of 1100 and 2200 ms.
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
                // With no dialog, the finishing check is the first step.
                if (activity.isFinishing()) return;

                if (result == null) {
                    // A null result still shows the no-response error, even though the request
                    // itself ran without visible progress.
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
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("AndroidGetMessageCountAndReqAppVersion.php");
    }

    /**
     * Loads userName's statistics through ServerClient.getUserStatistics, with fetchUsingServer
     * passed through; the dialog appears only when canShowDialog is true. There is no 0 branch, so
     * that reply goes to responseListener.onFailure with every other unmatched reply.
     */
    public static void getUserStatistics(final Activity activity, final String userName, final boolean canShowDialog, final boolean fetchUsingServer, final ResponseListener responseListener) {

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> updateTask = new AsyncTask<String, Integer, String>() {

            // Field of the task that doInBackground fills and returns; onPostExecute's parameter
            // hides it.
            String result;

            @Override
            protected String doInBackground(String... params) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);
                // Uses the class-level random, so the range is 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getUserStatistics(userName, fetchUsingServer, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        // Stack traces are printed only for the final failure; earlier ones retry
                        // without output.
                        if (count == MAX_ATTEMPTS - 1) {

                            if (AppConstants.debugEnabled) {
                                e.printStackTrace();
                            }
                            return e.getMessage();

                        }
                        try {
                            // A start of 1500 ms gives pauses of 1500 and 3000 ms.
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ie) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                            // Interrupt: flag restored, loop ended.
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

                // With canShowDialog false nothing is shown, and the isShowing check in
                // onPostExecute skips dismissal.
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
                // The finishing check comes before dismissal.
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
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("GetUserStatistics.php");
    }

    /**
     * Requests the required app version through ServerClient.getRequiredAppVersion, with
     * retrieveDefaultVerOnly passed through. There is no dialog; the result is logged, error
     * strings show dialogs and other replies go to responseListener.onFailure.
     */
    public static void getRequiredAppVersion(final Activity activity, final boolean retrieveDefaultVerOnly, final ResponseListener responseListener) {
        AsyncTask<String, String, String> updateTask = new AsyncTask<String, String, String>() {
            String result;

            @Override
            protected String doInBackground(String... urls) {
                // A closing activity gets no request.
                if (activity.isFinishing()) return null;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                String serverAddress = settings.getString("android_server_ip", "");
                ServerClient.getInstance().setServerIp(serverAddress);

                Random random = new Random();
                // First pause 1000 to 1999 ms.
                long delay = random.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;

                for (int count = 0; count < MAX_ATTEMPTS; ++count) {
                    try {
                        result = ServerClient.getInstance().getRequiredAppVersion(retrieveDefaultVerOnly, settings.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (count == MAX_ATTEMPTS - 1) {

                            return e.getMessage();

                        }
                        try {
                            // A start of 1000 ms gives pauses of 1000 and 2000 ms.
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

                // Logged before any matching, so every result is written to the debug log, and a
                // null appears as the word null.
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
                    // responseListener must be non-null.
                    responseListener.onFailure(result);
                }
            }
        };
        updateTask.execute("AndroidRequiredAppVersion.php");
    }

	/**
	 * Fetch rankings
	 * @param count
	 * @param listener
	 */
	public static void fetchRankings(final Activity activity, final String token,
									 final int count,
									 final boolean flagRatio,
									 final ResponseListener listener) {
		// Shown while getFriendRankings runs and dismissed in onPostExecute.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// A named local class that captures the method's final parameters like the anonymous tasks
		// elsewhere; it is instantiated once, below.
		class FetchRankings extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A finishing activity yields null without a request.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				// The address is set once before the loop.
				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				// Three calls at most, since attempt takes the values 0, 1 and 2, so MAX_ATTEMPTS
				// counts every call, the first included. The first wait lies between
				// RETRY_DELAY_MS and twice that, 1000 to 1999 ms, and doubles after each failure.
				// A start of 1500 ms gives waits of 1500 ms and then 3000 ms. The jitter keeps
				// clients that failed together from calling again in step.
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// token, count and flagRatio are forwarded unchanged, with the encryption
						// flag read on each attempt.
						result = ServerClient.getInstance().
								getFriendRankings(token, count, flagRatio,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The final failure stores the message and breaks instead of returning;
						// the method returns it either way.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						// exponential backoff
						try {
							// The sleep runs inside its own try; after an interrupt the break
							// skips the doubling below.
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						// The doubling sits outside the inner try, so it runs only after a
						// completed pause.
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
				
				// The finishing check comes before dismissal.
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
					// listener must be non-null.
					listener.onFailure(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				// Runs first even though it is declared last; AsyncTask calls it inside execute.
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
		// A fresh instance per call, since an AsyncTask can run only once.
		FetchRankings fetchRankings = new FetchRankings();
		fetchRankings.execute();
	}
	
	/**
	 * Fetch the blocked users
	 * @param activity
	 * @param token
     */
	public static void getBlockedUsers(final Activity activity, final String token,
									 final ResponseListener listener) {
		// Shown while getBlockedUsers runs and dismissed in onPostExecute.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		class FetchBlockedUsers extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				// The address from preferences is set once before the loop.
				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// token is passed as given, with the encryption flag read on each attempt.
						result = ServerClient.getInstance().
								getBlockedUsers(token,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1250 ms gives pauses of 1250 and 2500 ms.
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						// Doubling only after a completed pause.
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
				
				// The finishing check comes before dismissal.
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
					// listener must be non-null.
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
		// A new task per call.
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
		// Shown while one page of country rankings loads.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		class FetchRankingsPage extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// token, country, pageNo and flagRatio are forwarded unchanged; nothing
						// here checks pageNo's range.
						result = ServerClient.getInstance().getCountryRankingsByCountry(token,
								country, pageNo, flagRatio, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1400 ms gives pauses of 1400 and 2800 ms.
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						// Runs only after a completed pause.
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
				
				// The finishing check comes before dismissal.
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
					// listener must be non-null.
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
		// Started with no execute arguments.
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
		// Shown while the unblock request runs.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// This local class shares its name with the one in getBlockedUsers. Each is local to its
		// method, so the names do not clash, and this one calls unblockUser.
		class FetchBlockedUsers extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// token, id and blockUserId are forwarded unchanged.
						result = ServerClient.getInstance().unblockUser(token, id,
								blockUserId, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1800 ms gives pauses of 1800 and 3600 ms.
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						}
						// Doubling follows only a completed pause.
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
				
				// The finishing check comes before dismissal.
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
					// listener must be non-null.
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

	public static void validateUser(final Activity activity, final String email,
									final String password, final ResponseListener listener) {
		// Shown while the e-mail login check runs.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// Local task for loginWithEmail; it dismisses its dialog before checking isFinishing.
		class ValidateUser extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// email and password are sent as given, with the encryption flag read on
						// each attempt.
						result = ServerClient.getInstance().loginWithEmail(email,
								password, PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1700 ms gives pauses of 1700 and 3400 ms.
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
				
				// Dismissed first, so the dialog closes even for a finishing activity.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.debugEnabled) e.printStackTrace();
				}
				
				// After dismissal, a closing activity gets no further UI.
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
					AppUtils.showRequestFailed(activity);
				} else if (result.equals("2")) {
					// The reply 2 shows a generic error dialog that asks the user to contact
					// support.
					AppUtils.showMessageDialog(activity, activity.getString(R.string.an_error_occured), activity.getString(R.string.contact_support_if_remains));
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					// listener must be non-null.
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
	public static void getAchievements(final Activity activity, final String token,
								 final boolean flagGameCenter,
									 final ResponseListener listener) {
		// Shown while the achievements load.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		class FetchAchievements extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// flagGameCenter is forwarded unchanged, after token.
						result = ServerClient.getInstance().getMyAchievements(token,
								flagGameCenter,
								PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1150 ms gives pauses of 1150 and 2300 ms.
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
				
				// The finishing check comes before dismissal.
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
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					// With no 0 branch, that reply reaches the listener too; listener must not be
					// null.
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
		// Shown while the app list loads.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		
		class FetchApps extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// preRelease is forwarded unchanged.
						result = ServerClient.getInstance().getWbgApps(preRelease,
								PreferenceManager.getDefaultSharedPreferences(
										activity.getApplicationContext()).
										getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1900 ms gives pauses of 1900 and 3800 ms.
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
				
				// Dismissed first, so the dialog closes even for a finishing activity.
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
				} else if (result.equals("DB_CON_ERROR")) {
					AppUtils.showDbConnectionError(activity);
				} else if (result.equals("DB_SELECT_DB_ERROR")) {
					AppUtils.showDbSelectError(activity);
				}
				else  {
					// The null check makes listener optional; 0 is not matched above and would
					// reach it.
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
		// Shown while the rankings for rankingsType load.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		// Same class name as the local task in fetchRankings; each is scoped to its own method,
		// and this one calls getFriendWinRatio.
		class FetchRankings extends AsyncTask<String, String, String> {
			
			@Override
			protected String doInBackground(String... params) {
				
				// A closing activity yields null.
				if (activity.isFinishing()) {
					return null; // activity no longer valid
				}
				
				String result = null;

				ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity
						.getApplicationContext()).getString("android_server_ip", ""));
				
				// 1st call to the server
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS; // add jitter
				for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
					try {
						// rankingsType, pageNo and flagRatio are forwarded unchanged.
						result = ServerClient.getInstance().
								getFriendWinRatio(rankingsType, pageNo, flagRatio,
										PreferenceManager.getDefaultSharedPreferences(
												activity.getApplicationContext()).
												getBoolean("enable_encryption", true));
						break;
					} catch (ServerException e) {
						if (AppConstants.debugEnabled) e.printStackTrace();
						// The third failure stores its message and leaves the loop.
						if (attempt == MAX_ATTEMPTS - 1) {
							result = e.getMessage();
							break;
						}
						try {
							// A start of 1050 ms gives pauses of 1050 and 2100 ms.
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
				
				// The finishing check comes before dismissal.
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
					// listener must be non-null.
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

    /**
     * Sends a JSON string of friends to ServerClient.importFriends. Error strings show dialogs;
     * other replies go to listener when it is not null. The dialog is dismissed before the
     * finishing check.
     */
    public static void importFriends(final Activity activity, final String json, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity sends nothing.
                if(activity.isFinishing()) {
                    return null;
                }

                // The address is set once before the loop.
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try importFriends  3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // Each failed attempt is followed by a sleep, and the delay then doubles. A start
                // of 1500 ms gives sleeps of 1500 and 3000 ms before the third failure, 4.5 s,
                // and the start range of 1000 to 1999 ms puts the worst case near 6 s.
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // json is sent as given; nothing here parses or validates it.
                        result = ServerClient.getInstance().importFriends(json, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {

                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            // Interrupt: flag restored, result still null.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }
                // Still null after an interrupt. Otherwise it holds the server's
                // response string.
                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // Dismissed first, so the dialog closes even for a finishing activity.
                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(activity.isFinishing()) {
                    return;
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // The null check makes listener optional.
                    if(listener != null) {
                        listener.onFailure(result);
                    }
                }
            }
        }.execute("ImportFriends.php");
    }

    /**
     * Loads country rankings through ServerClient.getCountryWinRatio for userId, serverPath,
     * countryId and showAll. Error strings show dialogs; other replies go to listener.onFailure.
     */
    public static void getRankings(final Activity activity, final String userId, final String serverPath, final int countryId, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // serverPath and countryId are forwarded unchanged; nothing here checks
                        // them.
                        result = ServerClient.getInstance().getCountryWinRatio(userId, serverPath, countryId, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;

                    } catch (ServerException e) {

                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1600 ms gives pauses of 1600 and 3200 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            // Interrupt: flag restored, loop ended.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.loading_rankings));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // The finishing check comes before dismissal.
                if(activity.isFinishing()) {
                    return;
                }

                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute();
    }
    
    
    /**
     * Logs in with userId and userNickname through ServerClient.loginWithNickname. The dialog is
     * dismissed before the finishing check, reply 2 shows a contact-support dialog, and other
     * unmatched replies go to listener.onFailure.
     */
    public static void loginWithNickname(final Activity activity, final String userId, final String userNickname, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // userId and userNickname are sent as given.
                        result = ServerClient.getInstance().loginWithNickname(userId, userNickname, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1350 ms gives pauses of 1350 and 2700 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // Dismissed first, so the dialog closes even for a finishing activity.
                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(activity.isFinishing()) {
                    return;
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if(result.equals("2")){
                    // The reply 2 shows the same error dialog as validateUser uses for that code.
                    AppUtils.showMessageDialog(activity, activity.getString(R.string.an_error_occured), activity.getString(R.string.contact_support_if_remains));
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute("LoginWithNicknameCheckBlock.php");
    }

    /**
     * Sets a secondary e-mail for the user through ServerClient.setSecondaryEmail. Error strings
     * show dialogs; other replies go to listener.onFailure.
     */
    public static void changeEmail(final Activity activity, final String userId, final String userNickname, final String email, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // email is sent as given; nothing here checks its format.
                        result = ServerClient.getInstance().setSecondaryEmail(userId, userNickname, email, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1500 ms gives pauses of 1500 and 3000 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // The finishing check comes before dismissal.
                if(activity.isFinishing()) {
                    return;
                }

                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute("SetSecondaryEmail.php");
    }

    /**
     * Loads the user's monthly world rank through ServerClient.getMyMonthRankInWorld, with showAll
     * passed through. Error strings show dialogs; other replies go to listener.onFailure.
     */
    public static void getMonthRankInWorld(final Activity activity, final String userId, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // userId and showAll are forwarded unchanged.
                        result = ServerClient.getInstance().getMyMonthRankInWorld(userId, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            if(AppConstants.debugEnabled) {
                                e.printStackTrace();
                            }
                            return e.getMessage();
                        }

                        try {
                            // A start of 1750 ms gives pauses of 1750 and 3500 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    // getText keeps any styling in the string resource.
                    dialog.setMessage(activity.getText(R.string.connecting_to_bw));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // The finishing check comes before dismissal.
                if(activity.isFinishing()) {
                    return;
                }

                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute("GetMyMonthRankInWorld.php");
    }


    /**
     * Loads recommended apps through ServerClient.getRecommendedApps, with showAll passed through.
     * The dialog is dismissed before the finishing check; other replies, 0 included, go to
     * listener when it is not null.
     */
    public static void getRecommendedApps(final Activity activity, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        result = ServerClient.getInstance().getRecommendedApps(showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1200 ms gives pauses of 1200 and 2400 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // Dismissed first, so the dialog closes even for a finishing activity.
                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(activity.isFinishing()) {
                    return;
                }

                if(result == null) {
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
                    // The null check makes listener optional.
                    if(listener != null) {
                        listener.onFailure(result);
                    }
                }
            }
        }.execute("AndroidRecommendedApps.php");
    }

    /**
     * Loads one page of the monthly friend win ratio through ServerClient.getFriendMonthWinRatio
     * for userId, pageNumber and showAll. Error strings show dialogs; other replies go to
     * listener.onFailure.
     */
    public static void getRankingsPage(final Activity activity, final String userId, final int pageNumber, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // pageNumber is forwarded unchanged; nothing here checks its range.
                        result = ServerClient.getInstance().getFriendMonthWinRatio(userId, pageNumber, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1650 ms gives pauses of 1650 and 3300 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.loading_rankings));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // The finishing check comes before dismissal.
                if(activity.isFinishing()) {
                    return;
                }

                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute();
    }

    /**
     * Asks ServerClient.requestPasswordReset to start a password reset for userId. Error strings
     * show dialogs; other replies go to listener.onFailure.
     */
    public static void requestPasswordReset(final Activity activity, final String userId, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // A closing activity yields null.
                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                int attempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        result = ServerClient.getInstance().requestPasswordReset(userId, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The third failure returns its message.
                        if (i == attempts - 1) {
                            return e.getMessage();
                        }

                        try {
                            // A start of 1050 ms gives pauses of 1050 and 2100 ms.
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                try {
                    dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    dialog.show();
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {

                // The finishing check comes before dismissal.
                if(activity.isFinishing()) {
                    return;
                }

                try {
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e){
                    if(AppConstants.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                if(result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if(result.equals("0")){
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute("RequestPasswordReset.php");
    }

    /**
     * Completes a password reset for nick and email through ServerClient.resetPassword. Error
     * strings show dialogs, replies 2 and 3 show their own dialogs, and other replies go to
     * responseListener.onFailure.
     */
    public static void confirmPasswordReset(final Activity activity, final String nick, final String email, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // nick and email are sent as given.
                        result = ServerClient.getInstance().resetPassword(nick, email, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message without a further sleep.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // The delay doubles after each failure. A first wait of 1400 ms
                                // becomes 2800 ms.
                                Thread.sleep(sleep); sleep *= 2; } catch (InterruptedException e1) {
                                // Interrupt: flag restored, loop ended with result null.
                                Thread.currentThread().interrupt();
                                break; }
                        }
                    }
                }
                // This is null if the wait was interrupted or the activity was finishing.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The finishing check comes before dismissal.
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
                    // Replies 2 and 3 are checked only after every error code, inside the final
                    // else.
                    if (result.equals("2")) {
                        // The reply 2 shows a mail-error dialog.
                        AppUtils.showMessageDialog(activity, activity.getString(R.string.mail_error), activity.getString(R.string.could_not_send_email));
                    } else if (result.equals("3")) {
                        // The reply 3 shows an illegal-request dialog.
                        AppUtils.showMessageDialog(activity, activity.getString(R.string.illegal_request), activity.getString(R.string.could_not_locate_your_password_reset));
                    } else {
                        // responseListener must be non-null.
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
        task.execute("PasswordReset.php");
    }

    /**
     * Changes the nickname through ServerClient.updateNick with deviceId and password. Error
     * strings show dialogs; other replies go to responseListener.onFailure.
     */
    public static void changeNickname(final Activity activity, final String deviceId, final String password, final String nickname, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // deviceId, password and nickname are sent as given.
                        result = ServerClient.getInstance().updateNick(deviceId, password, nickname ,PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1900 ms gives pauses of 1900 and 3800 ms.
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
                // The finishing check comes before dismissal.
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
                    // responseListener must be non-null.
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
    public static void getOpponentUsers(final Activity activity, final String userId, final boolean useUserId, final ResponseListener responseListener) {
        // Shown while the opponent list loads.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // useUserId is forwarded unchanged.
                        result = ServerClient.getInstance().getMyOpponents(userId, useUserId,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1300 ms gives pauses of 1300 and 2600 ms.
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
                // Dismissed first, so the dialog closes even for a finishing activity.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AppConstants.debugEnabled) e.printStackTrace();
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
                    // The null check makes responseListener optional.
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
     * Loads the world win ratio through ServerClient.getWorldMonthWinRatio for userId,
     * gameTypePlayView and isMonthly. Error strings show dialogs; other replies go to
     * responseListener.onFailure.
     */
    public static void loadWorldMonthWinRatio(final Activity activity, final String userId, final int gameTypePlayView, final boolean isMonthly, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... data) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // gameTypePlayView and isMonthly are forwarded unchanged.
                        result = ServerClient.getInstance().getWorldMonthWinRatio(userId, gameTypePlayView, isMonthly,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1850 ms gives pauses of 1850 and 3700 ms.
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
                // Reached only for a live activity, since the finishing check comes first.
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
                    // responseListener must be non-null.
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
        task.execute();
    }

    /**
     * Asks ServerClient.removeAccount to remove the account for userId and email. Error strings
     * show dialogs; only the reply 1 reaches responseListener.onFailure, and other replies end
     * with no action.
     */
    public static void removeAccount(final Activity activity, final String userId, final String email, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // userId and email are sent as given.
                        result = ServerClient.getInstance().removeAccount(userId, email,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1550 ms gives pauses of 1550 and 3100 ms.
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
                // The finishing check comes before dismissal.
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
                    // Only the exact reply 1 is forwarded; responseListener must be non-null for
                    // it.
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
     * Sends deviceId, deviceToken and chatToken through ServerClient.updateUserDeviceToken without
     * a dialog. Error strings show dialogs; other replies go to responseListener.onFailure.
     */
    public static void updateUser(final Activity activity, final String deviceId, final String deviceToken, final String chatToken, final ResponseListener responseListener) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The three values are sent as given.
                        result = ServerClient.getInstance().updateUserDeviceToken(deviceId, deviceToken, chatToken,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1250 ms gives pauses of 1250 and 2500 ms.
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
                // With no dialog, the finishing check is the first step.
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
                    // responseListener must be non-null.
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
            }
        };
        task.execute("UpdateUser.php");
    }

    /**
     * Loads the user's world rank through ServerClient.getMyRankInWorld, with isPlay passed
     * through. Error strings show dialogs; other replies go to responseListener.onFailure.
     */
    public static void loadMyRankInWorld(final Activity activity, final String userId, final boolean isPlay, final ResponseListener responseListener) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // userId and isPlay are forwarded unchanged.
                        result = ServerClient.getInstance().getMyRankInWorld(userId, isPlay,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            if (AppConstants.debugEnabled) e.printStackTrace();
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1450 ms gives pauses of 1450 and 2900 ms.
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
                // The finishing check comes before dismissal.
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
                    // responseListener must be non-null.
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
                    // getText keeps any styling in the string resource.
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
     * Same flow as loadWorldMonthWinRatio, except that the data comes from getWorldRankings.
     * responseListener must be non-null.
     */
    public static void loadWorldRankings(final Activity activity, final String userId, final int gameTypePlayView, final boolean isMonthly, final ResponseListener responseListener) {
        // Shown while the world rankings load.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... data) {
                // A closing activity yields null.
                if (activity.isFinishing()) {
                    return null;
                }
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getString("android_server_ip", ""));
                Random r = new Random();
                // Random sleep between 1000 and 2000 milliseconds
                long sleep = r.nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                // 3 call attempts
                int maxCallAttempts = MAX_ATTEMPTS;
                String result = null;
                for (int i = 0; i < maxCallAttempts; ++i) {
                    try {
                        // The arguments match loadWorldMonthWinRatio exactly, so only the ServerClient
                        // method differs between the two.
                        result = ServerClient.getInstance().getWorldRankings(userId, gameTypePlayView, isMonthly,
                                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                        .getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // The third failure returns its message.
                        if (i == maxCallAttempts - 1) {
                            return e.getMessage();
                        } else {
                            // then sleep and retry
                            try {
                                // A start of 1000 ms gives pauses of 1000 and 2000 ms.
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
                // Reached only for a live activity.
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
                    // responseListener must be non-null.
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
        task.execute("GetWorldRankings.php");
    }

    /*--------------------------------
     *	....:::: Thread methods ::::....
     *--------------------------------*/

    public static void removeAccountPicture(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        // Shown while ServerClient.removeAccountPicture runs. Only the reply 1 reaches
        // responseListener, which must then be non-null; other unmatched replies end with no
        // action.
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // username and cookie are sent as given.
                        response = ServerClient.getInstance().removeAccountPicture(username, cookie, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS - 1) {
                            return ser.getMessage();
                        }

                        // attempt advances before the pause here, so an interrupted pause has
                        // already counted the failure; the loop ends either way.
                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1600 ms gives pauses of 1600 and 3200 ms.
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
                // The finishing check comes before dismissal.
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
                    // Only the exact reply 1 is forwarded.
                    responseListener.onFailure(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }
        };
        // An explicit one-element array is the same as passing the string as a varargs argument.
        task1.execute(new String[] { "RemoveAccountPicture.php" });
    }
    /**
     * Loads previous opponents for username through ServerClient.getPreviousOpponents, with
     * wantHelp passed through. Error strings show dialogs; other replies go to
     * responseListener.onFailure.
     */
    public static void getPreviousOpponents(final Activity activity, final String username, final boolean wantHelp, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // wantHelp is forwarded unchanged.
                        response = ServerClient.getInstance().getPreviousOpponents(username, wantHelp, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure returns its message.
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1150 ms gives pauses of 1150 and 2300 ms.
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
                // The finishing check comes before dismissal.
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
                    // responseListener must be non-null.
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
    // ServerClient.getWorldWinRatio. Every reply that is not an error code reaches responseListener,
    // which must not be null.
    public static void loadWorldWinRatio(final Activity activity, final String cookie, final int tableType, final boolean enableTracking, final ResponseListener responseListener) {
        // Shown while the world win ratio loads.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // cookie, tableType and enableTracking are forwarded unchanged.
                        response = ServerClient.getInstance().getWorldWinRatio(cookie, tableType, enableTracking, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure returns its message.
                            return ser.getMessage();
                        }

                        // The counter advances before the pause.
                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1950 ms gives pauses of 1950 and 3900 ms.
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
                // The finishing check comes before dismissal.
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
        // An empty array is the same as calling execute with no arguments.
        task1.execute(new String[0]);
    }
    /**
     * Turns chat on for username through ServerClient.setChatEnabled with cookie. Error strings
     * show dialogs; other replies go to responseListener when it is not null.
     */
    public static void setChatEnabled(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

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
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure returns its message.
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1350 ms gives pauses of 1350 and 2700 ms.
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
                // The finishing check comes before dismissal.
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
                    // The null check makes responseListener optional.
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
    /**
     * Loads username's achievements through ServerClient.getUserAchievements, with fetchAll passed
     * through. Error strings show dialogs; other replies go to responseListener.onFailure.
     */
    public static void loadUserAchievements(final Activity activity, final String username, final boolean fetchAll, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // fetchAll is forwarded unchanged.
                        response = ServerClient.getInstance().getUserAchievements(username, fetchAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure returns its message.
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1700 ms gives pauses of 1700 and 3400 ms.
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
                // The finishing check comes before dismissal.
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
                    // responseListener must be non-null.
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
    /**
     * Records acceptance of the EULA for username through ServerClient.acceptEula with cookie.
     * Error strings show dialogs; only the reply 1 reaches responseListener, and only when it is
     * not null.
     */
    public static void acceptEula(final Activity activity, final String username, final String cookie, final ResponseListener responseListener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<String, String, String> task1 = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                // No dialog for a finishing activity.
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
                // A closing activity yields null.
                if (activity.isFinishing()) return null;

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                int attempt = 0;
                // First pause 1000 to 1999 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);

                String response = null;

                while(attempt < MAX_ATTEMPTS) {
                    try {
                        // username and cookie are sent as given.
                        response = ServerClient.getInstance().acceptEula(username, cookie, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));

                        break;

                    } catch(ServerException ser) {
                        if (AppConstants.debugEnabled) {
                            ser.printStackTrace();
                        }
                        // If last attempt, return exception response
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure returns its message.
                            return ser.getMessage();
                        }

                        attempt++;

                        // Sleep between attempts
                        try {
                            // A start of 1800 ms gives pauses of 1800 and 3600 ms.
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
                // The finishing check comes before dismissal.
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
                    // Only the exact reply 1 is forwarded, and only to a non-null listener; other
                    // unmatched replies end with no action.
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
