/*
 * Runs ServerClient requests off the UI thread through one anonymous AsyncTask per call, and turns
 * each reply string into an AppUtils error dialog or a ResponseListener callback. Each public
 * method follows the same path: onPreExecute may show a ProgressDialog, doInBackground reads the
 * server address and the enable_encryption flag from default SharedPreferences, sets the address
 * on the client from ServerClient.getInstance() and makes up to three attempts, and onPostExecute
 * dismisses the dialog and routes the reply. A ServerException's message travels the same route as
 * a normal reply, so an error string from either source selects the same dialog. The tasks are
 * started with execute, which the platform requires on the main thread, and each step checks
 * whether the Activity is finishing before it touches the UI.
 */
package com.ralnovio.seabattleworld.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Random;

/**
 * Server requests run on an AsyncTask, usually behind a progress dialog.
 * Failed calls are retried with an exponential backoff.
 */
public final class ServerRequests {

    /**
     * Counts calls, not retries. With 3 a request is sent at most three times and sleeps at most
     * twice, because on the third failure the loop returns the exception message instead of
     * sleeping again.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Serves as both the floor and the width of the first backoff: nextInt(1000) + 1000 gives 1000
     * to 1999 ms. Because the delay doubles after each sleep, a request that fails every time
     * waits at most 1999 + 3998 = 5997 ms in total, plus the time the three calls take.
     */
    private static final int BASE_DELAY_MS = 1000;
    private static final Random RANDOM = new Random();

    /**
     * There are no instances. Every request is a static method that builds and starts its own
     * task.
     */
    private ServerRequests() {
    }

    // ==================== Rankings ====================

    public static void fetchFriendRankings(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // The dialog is created on the calling thread before the task exists. onPreExecute shows
        // it and onPostExecute dismisses it, both on the UI thread. Each call builds a new dialog,
        // so two requests in flight each have their own.
        final ProgressDialog pd = new ProgressDialog(activity);
        // The task is anonymous and started at once, so the caller holds no reference to it.
        // Results come back only as AppUtils dialogs or listener calls.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Runs on the worker thread before any network work. A finishing Activity yields
                // null without a request. onPostExecute repeats the same check and then returns
                // early, so in that case no dialog or listener call follows.
                if (activity.isFinishing())
                    return null;
                // Stays null until a call returns normally or the last attempt fails. A null
                // result that survives to onPostExecute selects the no-response dialog.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                // Preferences are read through the application context on every run, so a changed
                // server address takes effect on the next request without restarting anything.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                // The address is set on the client before the first attempt, and the same address
                // serves all three attempts. A missing key gives an empty string, which is passed
                // to setServerIp as it is.
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // first retry waits 1-2 s, every further one twice as long
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                // Trace for three failures with a first delay of 1300 ms: attempt 0 fails, sleeps
                // 1300 ms and doubles the delay to 2600; attempt 1 fails, sleeps 2600 ms and
                // doubles to 5200; attempt 2 fails and returns the message, so 5200 is never used.
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // enable_encryption is read again on every attempt and defaults to true.
                        // It is passed next to the caller's encrypt flag, and email and page go
                        // through unchanged on each try.
                        result = sc.getFriendRankings(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        // Any value the call returns ends the loop, even an error marker such as
                        // "0" or "-1". Only a thrown ServerException leads to another attempt.
                        break;
                    } catch (ServerException e) {
                        // Stack traces are printed only when the debug flag is on. Otherwise the
                        // failure shows up only through the returned message.
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        // Index 2 is the last attempt. Its exception message becomes the task
                        // result and then goes through the same mapping as a server reply. A null
                        // message ends in the no-response dialog.
                        if (attempt == MAX_ATTEMPTS - 1) {
                            return e.getMessage();
                        }
                        try {
                            // The sleep blocks the worker thread only. The progress dialog stays
                            // visible during the wait, so a user sees up to about six seconds of
                            // loading before an error dialog appears.
                            Thread.sleep(delay);
                            // The delay doubles only after a completed sleep. A first wait of 1750
                            // ms makes the second 3500 ms.
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            // Thread.sleep clears the interrupt flag when it throws, so it is set
                            // again here. The break then skips the remaining attempts, and result
                            // keeps its null value from before the failed call.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // result is still null when no call returned a reply because the backoff sleep was
                // interrupted. onPostExecute shows the no-response message for that.
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after doInBackground. When the Activity is finishing, the
                // method returns before dismissing the dialog or routing the reply, so neither
                // AppUtils nor the listener is called.
                if (activity.isFinishing())
                    return;
                // The dismissal sits in its own try, so an exception from isShowing or dismiss is
                // swallowed and the reply is still routed below.
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The checks use exact, case-sensitive string equality in a fixed order after the
                // null test. For example, " 0" with a leading space or "db_con_error" in lower
                // case matches none of them and falls through to the listener.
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
                    // Every reply that no branch above matched, whether a normal server answer or
                    // an unrecognized exception message, goes to listener.onFailure with the raw
                    // string. The listener must be non-null by the time this branch runs.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground starts. For a finishing Activity no
                // dialog is shown, and the worker then returns null at once.
                if (activity.isFinishing())
                    return;
                // A failure to show the dialog is swallowed, and the request still runs.
                // onPostExecute's isShowing check then skips the dismissal.
                try {
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getFriendMonthWinRatio with the given page and otherwise follows the same
     * retry and reply rules as fetchFriendRankings. page and encrypt are forwarded unchanged on
     * every attempt.
     */
    public static void fetchFriendRankingsPage(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // A separate dialog and task are built per call. Nothing is shared with
        // fetchFriendRankings except the client returned by getInstance and the preferences.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // If the Activity is already finishing, this returns null without calling the
                // server, and onPostExecute returns before showing anything.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first delay is drawn fresh for each task. Two requests that fail together
                // therefore back off by different amounts, for example 1120 ms and 1870 ms,
                // instead of retrying in step.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // The page value goes to getFriendMonthWinRatio on every attempt. A
                        // ServerException from this call is the only thing that causes another
                        // try.
                        result = sc.getFriendMonthWinRatio(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // After the third failure the exception message replaces any retry.
                            // onPostExecute then maps it exactly like a string the server
                            // returned.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Leaving the loop here skips the remaining attempts, and the method
                            // returns whatever result held, which is null because no call
                            // returned.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is dropped without any UI when the Activity is finishing, and so is
                // the dialog dismissal.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // A null result means no attempt returned and no message was produced, either
                // because the worker was interrupted or because the Activity was finishing when
                // the task started.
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
                    // Any reply other than the six known markers reaches onFailure with the raw
                    // text, and the listener interprets it.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The text comes from the loading_rankings resource, the same text the other
                    // ranking requests use.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getFriendWinRatio with the given page. The retry and reply handling
     * match the other ranking requests, and the dialog shows the loading_rankings text.
     */
    public static void fetchFriendRankingsList(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // Each call creates its own dialog and task. Parallel calls stack their dialogs, and each
        // is dismissed by its own task.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The finishing check comes before the preferences are read, so a closing Activity
                // causes no preference access and no network traffic.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // nextInt(BASE_DELAY_MS) returns 0 to 999. Adding BASE_DELAY_MS moves that range
                // to 1000 to 1999 ms for the first wait.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getFriendWinRatio receives the same email, page and encrypt values on
                        // each attempt. The encryption preference is re-read each time, so a
                        // change between attempts is picked up.
                        result = sc.getFriendWinRatio(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        // A normal return ends the retries at once. With three attempts, at most
                        // two ServerExceptions are absorbed before the third is reported.
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last failure's message is the only one that reaches the UI.
                            // Messages from the earlier failed attempts are not kept.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // With the interrupt flag set again, later blocking calls on this
                            // worker thread can still see the interrupt.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Even a successful reply is discarded if the Activity is finishing by the time
                // the worker completes.
                if (activity.isFinishing())
                    return;
                try {
                    // isShowing is false when onPreExecute skipped or failed to show the dialog,
                    // so dismiss is called only for a dialog that is actually on screen.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The branches are exclusive, so exactly one dialog or one listener call happens
                // per completed request on a live Activity.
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
                    // The listener receives the string exactly as the server or the exception
                    // produced it, with no trimming or parsing.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // If getString throws for a missing resource, the catch below swallows it and
                    // no dialog appears.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getFriendMonthRankings with the given page. It uses the same
     * three-attempt loop and the same mapping of error strings to dialogs.
     */
    public static void fetchFriendRankingsSorted(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // This method mirrors the other paged ranking requests. Only the client method called
        // inside the loop differs.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A null return here is indistinguishable from an interrupted retry loop once it
                // reaches onPostExecute. On a finishing Activity, though, onPostExecute returns
                // before looking at it.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The backoff starts between 1000 and 1999 ms and doubles after each sleep. A
                // first wait of 1999 ms gives a second wait of 3998 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getFriendMonthRankings is called with the caller's page and encrypt
                        // arguments and the stored encryption preference, which defaults to true
                        // when the key is absent.
                        result = sc.getFriendMonthRankings(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // This return skips the remaining sleep. The user waits only for the
                            // two earlier backoffs, not for a third.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt during the first sleep leaves two calls unsent. The
                            // task still completes, and onPostExecute shows the no-response
                            // dialog.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // This check guards both the dismissal and the reply routing. For a finishing
                // Activity neither happens.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The branches test null first, so the equals calls below never run on a null
                // result.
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
                    // Unmatched replies are passed through as they are. Telling success from
                    // failure is left to the listener.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // A dialog shown here stays up for the whole retry sequence, up to about six
                    // seconds of backoff plus three calls.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    // ==================== Friend Rankings (by name) ====================

    public static void fetchFriendRankingsByName(final Activity activity, final String email, final String friendName,
            final boolean encrypt, final ResponseListener listener) {
        // Calls ServerClient.getCountryRankings, which takes a friend name instead of a page.
        // friendName is forwarded on every attempt exactly as passed.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Set only when getCountryRankings returns normally. The friend name goes into
                // every attempt as passed.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The delay is local to this task. Other tasks running at the same time keep their
                // own independent backoff.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // email, friendName and encrypt are captured as final parameters, so every
                        // attempt sends identical arguments apart from the encryption preference
                        // read on each try.
                        result = sc.getCountryRankings(email, friendName, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The reported message comes from the third exception only. Earlier
                            // failures are printed, if debugging is on, and otherwise dropped.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The break leaves result null, which onPostExecute reports with the
                            // no-response dialog.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Returning here also leaves the progress dialog undismissed by this task.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The order matters only for null: it must be tested first, because every other
                // branch calls equals on result.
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
                    // A name-based lookup reply that is not one of the six markers goes to
                    // onFailure unchanged.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The dialog shows the same loading_rankings text even though this lookup
                    // takes a name rather than a page.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    // ==================== Filtered Rankings ====================

    public static void fetchFriendRankingsFiltered(final Activity activity, final String email,
            final String filter, final int page, final boolean encrypt, final ResponseListener listener) {
        // Calls ServerClient.getCountryRankingsByCountry with both a filter string and a page,
        // forwarded unchanged on every attempt.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // The request sends both the filter and the page, and a ServerException on any
                // attempt causes another try with the same pair.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Worst case before reporting: with a first delay of 1500 ms, the task sleeps 1500
                // and then 3000 ms, so 4500 ms plus three call durations pass before the last
                // message is returned.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getCountryRankingsByCountry receives five arguments on each try. Only
                        // the enable_encryption value can differ between attempts, because it is
                        // read from preferences each time.
                        result = sc.getCountryRankingsByCountry(email, filter, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The failure string goes back to the UI thread as the result, which
                            // lets the server-side markers carried in an exception message select
                            // their dialogs.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Once interrupted, the loop stops without another call, even when
                            // attempts remain.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Both the dialog dismissal and the reply routing depend on the Activity still
                // being live when the worker finishes.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null reaches here when the worker was interrupted between attempts or skipped
                // the request because the Activity was finishing at the start.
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
                    // A reply that is not a known marker, such as a payload from the server, is
                    // handed to onFailure as the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getCountryMonthRankings with the caller's token and page. Error
     * replies become dialogs, and everything else goes to the listener.
     */
    public static void fetchRankingsForFriend(final Activity activity, final String email,
            final String token, final int page, final boolean encrypt, final ResponseListener listener) {
        // Each call gets its own ProgressDialog bound to the given Activity, so the Activity must
        // still be valid for the dialog to show.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The early exit avoids reading preferences and calling the server for an Activity
                // that is closing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Starting between 1 and 2 seconds and doubling gives the sequence d, 2d; with d =
                // 1200 ms that is 1200 ms then 2400 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // The token and page are forwarded to getCountryMonthRankings unchanged on
                        // each of up to three attempts.
                        result = sc.getCountryMonthRankings(email, token, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // Only the third failure reaches this line. Its message, possibly
                            // null, becomes the task result.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The interrupt is re-raised on the worker thread, and the task goes
                            // on to deliver its current result to onPostExecute.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // On a finishing Activity the task ends silently, without dialogs or listener
                // calls.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // No reply at all, after an interrupted or skipped request, shows the generic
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
                    // Replies that match no marker reach the listener through onFailure, which
                    // gets the raw reply string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The ranking loading message is shown while this token-based request runs.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getCountryMonthWinRatio with token and page. Retries, dialogs and
     * listener routing match the other ranking requests.
     */
    public static void fetchFriendRankingsForGame(final Activity activity, final String email,
            final String token, final int page, final boolean encrypt, final ResponseListener listener) {
        // The structure matches the other token-and-page ranking requests. Only the client method
        // inside the loop differs.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Returning null before any work keeps a closing Activity from starting network
                // traffic.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first delay is random in [1000, 2000) ms, so tasks that fail at the same
                // moment do not all retry at the same instant.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getCountryMonthWinRatio is retried only on ServerException. Any other
                        // exception is not caught here and ends doInBackground.
                        result = sc.getCountryMonthWinRatio(email, token, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last failure's message becomes the result, so a marker such as
                            // "DB_CON_ERROR" raised by the client still selects its dialog.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Breaking out means no more calls. result keeps the null it had
                            // before the failed attempt.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // This check runs before the dismissal, so a finishing Activity keeps whatever
                // dialog state it has.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Exactly one of these branches runs per completed request on a live Activity.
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
                    // Every other string, including a successful reply, goes to onFailure as it
                    // is.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The dialog text comes from loading_rankings, and showing it is skipped if
                    // the Activity is finishing.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    // ==================== Friend Rankings (detail / all / group / total / summary) ====================

    public static void fetchFriendRankingsDetail(final Activity activity, final String email, final String token,
            final int page, final boolean encrypt, final ResponseListener listener) {
        // Calls ServerClient.getCountryWinRatio with token and page. It uses the same
        // loading_rankings dialog and the same reply mapping as the other ranking requests.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Stays null until getCountryWinRatio returns normally on one of the three
                // attempts.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The delay starts in [1000, 1999] ms and is used for the first sleep. The doubled
                // value is used only if a second failure follows.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Token and page are forwarded as given. The enable_encryption value is
                        // read from preferences anew on every attempt.
                        result = sc.getCountryWinRatio(email, token, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The final exception's message is returned even if it equals one of
                            // the markers. onPostExecute then shows the matching dialog.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupted sleep ends the attempts, and the null result leads to
                            // the no-response dialog.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The UI thread drops the reply if the Activity is finishing, without dismissing
                // the dialog.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The null test guards all the equals calls that follow.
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
                    // Unrecognized replies go to onFailure with the unchanged text, so the
                    // listener sees whatever the server returned.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Shown only for a live Activity. Failures while showing are swallowed and the
                    // request still runs.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getWorldWinRatio for the given page. It takes no token, only the
     * email and the encryption flags.
     */
    public static void fetchFriendRankingsAll(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // This request takes no token, and getWorldWinRatio gets only email, page and the
                // two encryption flags.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Example: a draw of 400 gives a first delay of 1400 ms, and the second delay
                // becomes 2800 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // email, page and encrypt are the same on every attempt. Only the stored
                        // encryption flag is read anew.
                        result = sc.getWorldWinRatio(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // With three attempts this return happens after the third
                            // ServerException, when the two earlier sleeps have already passed.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The break skips the remaining attempts, and doInBackground returns
                            // the current, still null, result.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is discarded for a finishing Activity.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The branch order puts null first, then connection, request-error, request-failed
                // and the two database markers.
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
                    // Any reply outside the markers above, whether a payload or another error
                    // text, reaches onFailure with the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The loading_rankings message stays visible through every attempt and
                    // backoff.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getCountryScores with token and page. The three attempts and the
     * error-to-dialog mapping match fetchFriendRankings.
     */
    public static void fetchFriendRankingsGroup(final Activity activity, final String email, final String token,
            final int page, final boolean encrypt, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Set by the first successful getCountryScores call. Remains null if every attempt
                // is cut short by an interrupt.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The backoff variable is a long, so doubling it cannot overflow in the few steps
                // this loop allows: 1999, 3998 and at most 7996 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // The token and page pass to getCountryScores unchanged, and the
                        // encryption preference is read per attempt with a default of true.
                        result = sc.getCountryScores(email, token, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // After the last failure the message is returned and no further sleep
                            // happens.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the loop. The null result then shows the
                            // no-response dialog, unless the Activity is finishing.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // A finishing Activity gets no dismissal and no dialog from this task.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null is tested first, so result.equals is never called on null.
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
                    // Unmatched replies pass through to onFailure as raw strings.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Uses the shared ranking loading text, and a failure to show is swallowed.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getWorldMonthWinRatio for the given page and follows the same retry and
     * reply rules.
     */
    public static void fetchFriendRankingsTotal(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Stays null unless getWorldMonthWinRatio returns or the last attempt's message is
                // captured.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first sleep lasts between 1000 and 1999 ms, and the second is exactly twice
                // the first.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Only email, page and the two encryption flags are sent. No token is
                        // involved.
                        result = sc.getWorldMonthWinRatio(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure's message is handed back. Earlier messages are not
                            // combined with it.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Stopping after an interrupt returns null, which onPostExecute
                            // reports as no response.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Checked on the UI thread. The worker may have finished after the Activity began
                // closing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // A missing reply gets the generic no-response error.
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
                    // The listener receives every reply not matched by the six branches above.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The loading_rankings dialog appears before the worker thread starts.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Calls ServerClient.getTopScoresFriend for the given page and follows the same retry
     * and reply rules.
     */
    public static void fetchFriendRankingsSummary(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Stays null unless getTopScoresFriend returns normally or the last failure's
                // message is assigned on the third attempt.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Example trace with a draw of 0: the task waits 1000 ms after the first failure
                // and 2000 ms after the second.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getTopScoresFriend gets the caller's email, page and encrypt values on
                        // every attempt.
                        result = sc.getTopScoresFriend(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The loop never sleeps after this point, so the total wait is bounded
                            // by the two earlier sleeps.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // After an interrupt no further attempts are made, and the null result
                            // is reported as no response.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The finishing check makes the reply and the dismissal both conditional on a live
                // Activity.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Each reply selects exactly one outcome: a dialog for null or a known marker,
                // otherwise the listener.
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
                    // The raw reply goes to onFailure. Parsing of rank data happens outside this
                    // class.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Shown with the ranking loading text before the request starts.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetFriendRankings.php");
    }

    // ==================== My Rank In World ====================

    public static void fetchMyRankInWorld(final Activity activity, final String email,
            final boolean encrypt, final ResponseListener listener) {
        // This request takes no page and shows a different dialog message, while the retry and
        // mapping rules stay the same.
        final ProgressDialog pd = new ProgressDialog(activity);
        // The progress type is Integer here, but the shown code never publishes progress, so the
        // type does not affect behaviour.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A finishing Activity makes the worker return null at once.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Same random start of 1000 to 1999 ms, doubled after each sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getMyRankInWorld takes only email, the caller's encrypt flag and the
                        // stored encryption preference.
                        result = sc.getMyRankInWorld(email, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) e.printStackTrace();
                            // The third failure's message is returned, so a server marker carried
                            // in the exception still selects its dialog.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The null result left by this break leads to the no-response dialog.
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
            protected void onPostExecute(String result) {
                // Replies for a finishing Activity are dropped before any UI work.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The mapping is the same six-branch chain as the ranking requests, with the
                // listener as the fallback.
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
                    // Any rank reply that is not a marker reaches onFailure as raw text.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The connecting_to_bw text is shown here, not the ranking loading text.
                    pd.setMessage(activity.getString(R.string.connecting_to_bw));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetMyRankInWorld.php");
    }

    // ==================== My Month Rank In World ====================

    public static void fetchMyMonthRank(final Activity activity, final String email,
            final boolean encrypt, final ResponseListener listener) {
        // Mirrors fetchMyRankInWorld, calling getMyMonthRankInWorld instead. No page or token is
        // involved.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The request is skipped entirely when the Activity is already finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Two sleeps at most: for example 1650 ms, then 3300 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // The caller's encrypt flag and the re-read encryption preference are both
                        // passed on every attempt.
                        result = sc.getMyMonthRankInWorld(email, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) e.printStackTrace();
                            // Returned after the third ServerException, without sleeping again.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The interrupt flag is restored, and the task completes with a null
                            // result.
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
            protected void onPostExecute(String result) {
                // Nothing is shown or dismissed once the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null means no call returned, and it maps to the no-response dialog.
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
                    // Unmatched text is handed to onFailure unchanged.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Uses the same connecting_to_bw text as fetchMyRankInWorld.
                    pd.setMessage(activity.getString(R.string.connecting_to_bw));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetMyMonthRankInWorld.php");
    }

    // ==================== Top Scores ====================

    public static void fetchTopScoresWorld(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // A paged world request built like the ranking methods. The dialog shows loading_rankings.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Returns before touching preferences or the network if the Activity is finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The delay drawn here sets the whole backoff: the second wait is exactly double
                // the first.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getTopScoresWorld gets email, page and encrypt on each attempt, plus the
                        // per-attempt encryption preference.
                        result = sc.getTopScoresWorld(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last exception's message becomes the reply string.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Breaking on interrupt returns the still-null result.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is ignored once the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The chain handles null first, then the connection, request and database markers,
                // in that order.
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
                    // Everything else goes to onFailure as the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The dialog appears before the first attempt and is dismissed only in
                    // onPostExecute.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetTopScoresWorld.php");
    }

    // ==================== World Month Rankings ====================

    public static void fetchWorldMonthRankings(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // A paged world request calling getWorldMonthRankings, with the same retry loop and reply
        // chain.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Null here means the request never ran, and onPostExecute will also return early.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Example: a draw of 999 gives 1999 ms, then 3998 ms, for at most 5997 ms of
                // waiting.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Page and encrypt are forwarded unchanged on every try.
                        result = sc.getWorldMonthRankings(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // After three failures the last message is returned, which may be one
                            // of the markers handled in onPostExecute.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt stops the retries, and no more calls are made.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The result is discarded if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null leads to the no-response dialog, and each marker to its own dialog.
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
                    // Replies that are not markers reach onFailure unchanged.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The loading_rankings text is shown during all attempts.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetWorldMonthRankings.php");
    }

    // ==================== World Rankings ====================

    public static void fetchWorldRankings(final Activity activity, final String email, final int page,
            final boolean encrypt, final ResponseListener listener) {
        // A paged world request calling getWorldRankings. Its structure matches
        // fetchWorldMonthRankings.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // No network call happens if the Activity is already finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first wait falls between 1000 and 1999 ms and doubles once if a second
                // failure follows.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getWorldRankings receives the same email, page and encrypt on each
                        // attempt.
                        result = sc.getWorldRankings(email, page, encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third exception's message becomes the result and is mapped in
                            // onPostExecute.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Interrupted backoff ends the loop with a null result.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Both the dismissal and the reply handling are skipped for a finishing Activity.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null is handled before any equals call.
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
                    // Unmatched replies go to onFailure with the raw text.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Shows loading_rankings until onPostExecute dismisses it.
                    pd.setMessage(activity.getString(R.string.loading_rankings));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetWorldRankings.php");
    }

    // ==================== User Countries ====================

    public static void fetchUserCountries(final Activity activity, final boolean encrypt,
            final ResponseListener listener) {
        // This request needs no email or page. Only the caller's encrypt flag reaches the client.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A finishing Activity means no request and no UI afterwards.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The same randomized, doubling backoff as every other request here: for example
                // 1333 ms, then 2666 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // getUserCountries gets the caller's flag and the stored encryption
                        // preference, read anew per attempt.
                        result = sc.getUserCountries(encrypt, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The final failure's message is returned for mapping.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The loop ends on interrupt, leaving result null.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is dropped if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // A missing reply shows the no-response error.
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
                    // The country list or any other unmatched text reaches onFailure as it is.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The generic loading text is shown, not a ranking-specific one.
                    pd.setMessage(activity.getString(R.string.loading));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("GetUserCountries.php");
    }

    // ==================== Game Operations ====================

    public static void fetchGame(final Activity activity, final String email, final String gameId,
            final boolean showProgress, final ResponseListener listener) {
        // The dialog is always created but shown only when showProgress is true. This method
        // passes no caller encrypt flag to the client.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The request is skipped for a finishing Activity.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The backoff starts between 1000 and 1999 ms and doubles after each failed
                // attempt that is followed by a sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // gameId is already a String. String.valueOf returns it unchanged, and a
                        // null gameId becomes the text "null".
                        result = sc.getGame(email, String.valueOf(gameId), prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) e.printStackTrace();
                            // On the third failure the exception message is returned for mapping
                            // in onPostExecute.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts with a null result.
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
                if (activity.isFinishing())
                    return;
                // With showProgress false the dialog is never shown. onPostExecute's isShowing
                // check then skips the dismissal, so a silent fetch still routes its reply
                // normally.
                if (showProgress) {
                    try {
                        pd.setMessage(activity.getString(R.string.loading_game));
                        pd.show();
                    } catch (Exception ignore) {
                        if (AppConstants.debugEnabled) ignore.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // A finishing Activity gets no dismissal and no reply routing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Routing does not depend on showProgress. Error dialogs appear even for a fetch
                // that showed no progress.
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
                    // The game data or any other unmatched reply goes to onFailure as the raw
                    // string.
                    listener.onFailure(result);
                }
            }
        }.execute("GetGame.php");
    }

    /**
     * Sends email, token and game to removeFinishedGame with the same three-attempt backoff, and
     * shows the removing_game dialog while it runs.
     */
    public static void removeFinishedGame(final Activity activity, final String email, final String token,
            final String game, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Nothing is sent if the Activity is already finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first wait is random in [1000, 1999] ms, and the second is twice the first.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Every attempt repeats the same removal request. A call that failed with
                        // an exception may still have reached the server before the retry.
                        result = sc.removeFinishedGame(email, token, game, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last failure's message becomes the result and goes through the
                            // marker mapping.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt stops further removal attempts.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is dropped if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The chain checks null first, then the connection, request and database markers.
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
                    // Replies other than the markers reach onFailure unchanged.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The removing_game text is shown for the duration of the request.
                    pd.setMessage(activity.getString(R.string.removing_game));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("RemoveFinishedGame.php");
    }

    // ==================== Game Actions ====================

    public static void acceptInvitation(final Activity activity, final String email, final String token,
            final String game, final ResponseListener listener) {
        // Sends email, token and game to acceptInvitation, with the accepting_invitation dialog up
        // during the attempts.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The finishing check prevents the accept request from being sent by a closing
                // Activity.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The delay starts at 1000 to 1999 ms. With a draw of 250 the waits are 1250 ms
                // and 2500 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // The same game and token are sent on each attempt. A retry repeats the
                        // accept request.
                        result = sc.acceptInvitation(email, token, game, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // After three failures the message is returned for mapping.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts, and the null result shows the
                            // no-response dialog.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Nothing is shown for a finishing Activity.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null shows the no-response error, and each marker shows its own dialog.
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
                    // Any other reply reaches onFailure with the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The accepting_invitation text is shown while the request is in flight.
                    pd.setMessage(activity.getString(R.string.accepting_invitation));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("AcceptInvitation.php");
    }

    /**
     * Sends email, token and game to rejectInvitation. It follows the same retry and mapping as
     * acceptInvitation, with a different dialog text.
     */
    public static void rejectInvitation(final Activity activity, final String email, final String token,
            final String game, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A finishing Activity sends no reject request.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Random first delay of 1000 to 1999 ms, doubled after each sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Every attempt sends the identical reject request.
                        result = sc.rejectInvitation(email, token, game, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure's message is returned as the result.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // The loop stops on interrupt, and no more reject calls are made.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is discarded if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null is handled before the marker comparisons.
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
                    // Unmatched replies go to onFailure unchanged.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The rejecting_invitation text is shown during the request.
                    pd.setMessage(activity.getString(R.string.rejecting_invitation));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("RejectInvitation.php");
    }

    /**
     * Sends an invitation through sendInvitationWithLimit, with the same retry loop and reply
     * chain as the other invitation calls.
     */
    public static void sendInvitation(final Activity activity, final String email, final String token,
            final String game, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The request is skipped for a finishing Activity.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The backoff for the invitation starts between 1000 and 1999 ms and doubles once
                // before the final attempt.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Email, token and game are sent unchanged on each of up to three
                        // attempts.
                        result = sc.sendInvitationWithLimit(email, token, game, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last exception's message is returned for mapping.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts with a null result.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // No dialog is dismissed or shown if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The chain begins with null, then the connection, request and database markers.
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
                    // Any other reply, such as a server answer about the invitation, goes to
                    // onFailure as raw text.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The sending_invitation text is shown for the duration of the request.
                    pd.setMessage(activity.getString(R.string.sending_invitation));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("SendInvitationWithLimit.php");
    }

    /**
     * Sends the resigning player's board, hits, shots and misses with the game id, and adds one
     * extra reply case ("2") that the shared chain does not have.
     */
    public static void resignGame(final Activity activity, final String email, final String token,
            final int gameId, final String board, final int hits, final String shots, final int misses,
            final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A finishing Activity sends no resignation.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Random first delay in [1000, 1999] ms, doubled after each sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // All seven request values plus the encryption preference are sent on
                        // every attempt, so a retry repeats the whole resignation.
                        result = sc.resignGame(email, token, gameId, board, hits, shots, misses, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure's message becomes the result.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts, leaving result null.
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
            protected void onPostExecute(String result) {
                // Here the dismissal comes before the finishing check, so the dialog is dismissed
                // even when the Activity is closing, and only the reply routing is skipped.
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // After the dismissal, a finishing Activity stops the routing, including the
                // println below.
                if (activity.isFinishing())
                    return;
                if (result == null) {
                    AppUtils.showNoResponseError(activity);
                } else if (result.equals("-1")) {
                    AppUtils.showRequestError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    AppUtils.showBadConnectionError(activity);
                } else if (result.equals("0")) {
                    AppUtils.showRequestFailed(activity);
                } else if (result.equals("2")) {
                    AppUtils.showMessageDialog(activity,
                            activity.getString(R.string.game_not_found),
                            activity.getString(R.string.your_game_could_not_be_located));
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // Replies other than the markers and "2" reach onFailure with the raw string.
                    listener.onFailure(result);
                }
                // Writes the reply to standard output after routing. A null reply prints as
                // "Resign null".
                System.out.println("Resign " + result);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The resigning_game text is shown while the request runs.
                    pd.setMessage(activity.getString(R.string.resigning_game));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("ResignGame.php");
    }

    // ==================== Draw Operations ====================

    public static void submitDraw(final Activity activity, final String email, final String token,
            final int gameId, final int turn, final String board, final int hits, final String shots,
            final int misses, final String fleet, final int sunk, final ResponseListener listener) {
        // Sends a draw with the full board state: turn, board, hits, shots, misses, fleet and
        // sunk. "2" is the one reply passed to onResponse.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Nothing is sent if the Activity is already finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The backoff starts at 1000 to 1999 ms. With a draw of 800 the waits are 1800 ms
                // and 3600 ms.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // All ten request values plus the encryption preference are sent on every
                        // attempt, so a retry resubmits the same draw.
                        result = sc.makeDraw(email, token, gameId, turn, board, hits, shots, misses, fleet, sunk,
                                prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.debugEnabled) ex.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) ex.printStackTrace();
                            // The last failure's message is returned, so a marker in it selects
                            // its dialog.
                            return ex.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt stops further submissions, and the result stays null.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // A finishing Activity gets no dismissal and no routing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null and the five markers are handled before the "2" check.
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
                } else if (result.equals("2")) {
                    listener.onResponse(null);
                } else {
                    // Any other reply reaches onFailure with the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The submitting_draw text is shown during the attempts.
                    pd.setMessage(activity.getString(R.string.submitting_draw));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("MakeDraw.php");
    }

    /**
     * Calls ServerClient.getMakeFinalDraw with the same arguments as submitDraw. Its reply handling
     * matches submitDraw, including "2" reaching onResponse.
     */
    public static void submitFinalDraw(final Activity activity, final String email, final String token,
            final int gameId, final int turn, final String board, final int hits, final String shots,
            final int misses, final String fleet, final int sunk, final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Set only if getMakeFinalDraw returns normally on one of the attempts.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The first wait is random in [1000, 1999] ms, and the second is double it.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Every attempt sends the same final-draw arguments as submitDraw, so a
                        // retry resubmits the whole state.
                        result = sc.getMakeFinalDraw(email, token, gameId, turn, board, hits, shots, misses, fleet, sunk,
                                prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.debugEnabled) ex.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) ex.printStackTrace();
                            // The third exception's message is returned for mapping.
                            return ex.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts with result still null.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is discarded for a finishing Activity.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // Null and the markers are handled before "2", as in submitDraw.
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
                } else if (result.equals("2")) {
                    // "2" calls onResponse with null.
                    listener.onResponse(null);
                } else {
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // Uses the same submitting_draw text as submitDraw.
                    pd.setMessage(activity.getString(R.string.submitting_draw));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("MakeFinalDraw.php");
    }

    // ==================== Fleet Position ====================

    public static void saveFleetPosition(final Activity activity, final String email, final String token,
            final int gameId, final int turn, final String board, final int hits, final String shots,
            final int misses, final String fleet, final ResponseListener listener) {
        // Sends the fleet layout with the board state to saveFleetPosition. Its reply handling
        // differs from the shared chain: only "1" reaches the listener.
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A finishing Activity sends nothing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Random first delay of 1000 to 1999 ms, doubled after each sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Board, hits, shots, misses and fleet go out on every attempt together
                        // with game id and turn.
                        result = sc.saveFleetPosition(email, token, gameId, turn, board, hits, shots, misses, fleet,
                                prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.debugEnabled) ex.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            if (AppConstants.debugEnabled) ex.printStackTrace();
                            // After three failures the last message is returned for mapping.
                            return ex.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the loop, and the null result shows the
                            // no-response dialog.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // Nothing is shown if the Activity is finishing.
                if (activity.isFinishing())
                    return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
                // The reply is printed to standard output before routing, including a null reply
                // printed as "null".
                System.out.println(result);
                // Here the null case is handled by the outer else, and the markers are tested only
                // when a reply exists.
                if (result != null) {
                    if (result.equals("SERVER_BAD_CONNECTION")) {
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
                        listener.onFailure(null);
                    } else {
                        AppUtils.showNoResponseError(activity);
                    }
                } else {
                    AppUtils.showNoResponseError(activity);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The submitting_data text is shown while the fleet is sent.
                    pd.setMessage(activity.getString(R.string.submitting_data));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("SaveFleetPosition.php");
    }

    // ==================== Achievements ====================

    public static void saveAchievement(final Activity activity, final String email, final String token,
            final String achievement) {
        // Runs without a dialog or a listener. The caller learns the outcome only through the
        // error dialogs shown on failure.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Nothing is sent if the Activity is finishing.
                if (activity.isFinishing())
                    return null;
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // The same backoff as the other requests: 1000 to 1999 ms, then double.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Email, token and achievement are sent unchanged on every attempt.
                        result = sc.saveAchievement(email, token, achievement, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The last failure's message is returned for mapping.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the attempts. The null result then shows the
                            // no-response dialog for a live Activity.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // For a finishing Activity the reply is ignored. There is no dialog to dismiss
                // here.
                if (activity.isFinishing())
                    return;
                // Null and the five markers each show a dialog.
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
                    // A reply outside the markers leads to no dialog and no callback.
                    result.equals("1");
                }
            }

            @Override
            protected void onPreExecute() {
                // Only the finishing check runs here. No dialog is created for achievements.
                if (activity.isFinishing())
                    return;
            }
        }.execute("SaveAchievement.php");
    }

    /**
     * Calls ServerClient.setOpenForRandomGame and shows the pairing_in_progress dialog. Error strings become
     * dialogs, and any other reply goes to listener.onFailure.
     */
    public static void updateUser(final Activity activity, final String email, final String token,
            final ResponseListener listener) {
        final ProgressDialog pd = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (activity.isFinishing())
                    return null;
                // Set only when setOpenForRandomGame returns on one of the attempts.
                String result = null;
                ServerClient sc = ServerClient.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sc.setServerIp(prefs.getString("android_server_ip", ""));
                // Random first delay in [1000, 1999] ms, doubled after each sleep.
                long delay = new Random().nextInt(BASE_DELAY_MS) + BASE_DELAY_MS;
                for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                    try {
                        // Email and token are sent with the encryption preference on every
                        // attempt, and no caller encrypt flag is passed.
                        result = sc.setOpenForRandomGame(email, token, prefs.getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.debugEnabled) e.printStackTrace();
                        if (attempt == MAX_ATTEMPTS - 1) {
                            // The third failure's message is returned.
                            return e.getMessage();
                        }
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // An interrupt stops the retries and leaves result null.
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(String result) {
                // A finishing Activity gets no dismissal and no routing.
                if (activity.isFinishing())
                    return;
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // Null and the five markers each select their dialog.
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
                    // Any other reply reaches onFailure with the raw string.
                    listener.onFailure(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The pairing_in_progress text is shown while the request runs.
                    pd.setMessage(activity.getString(R.string.pairing_in_progress));
                    pd.show();
                } catch (Exception ignore) {
                    if (AppConstants.debugEnabled) ignore.printStackTrace();
                }
            }
        }.execute("UpdateUser.php");
    }
}
