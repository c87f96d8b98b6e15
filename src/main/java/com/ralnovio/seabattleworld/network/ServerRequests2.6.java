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
 * Static helpers that run server calls in the background behind a progress dialog
 * and pass the outcome to a response listener.
 */
public class ServerRequests2 {

    private static final Random random = new Random();
    
    /**
     * Imports friends from the given JSON behind a loading dialog. The server is tried up to three
     * times. Known error codes are shown through AppUtils; any other response string goes to
     * listener.onFailure.
     */
    public static void importFriends(final Activity activity, final String json, final ResponseListener listener){

        // The dialog is created on the calling thread and shown only in onPreExecute, so call this
        // from the main thread. AsyncTask.execute expects that thread too.
        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                // Bails out early when the activity is going away. The null result is never shown
                // because onPostExecute checks isFinishing again.
                if(activity.isFinishing()) {
                    return null;
                }

                // The server address is read from preferences on every request, so a changed
                // "android_server_ip" takes effect on the next call.
                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try importFriends  3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                // Each failed attempt is followed by a sleep, and the delay then doubles. A start
                // of 1500 ms gives sleeps of 1500, 3000 and 6000 ms. Three failures cost 10.5 s,
                // and the start range of 1000 to 1999 ms puts the worst case near 14 s.
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // The encryption flag is re-read on every attempt and defaults to true
                        // when the preference is missing.
                        result = ServerClient.getInstance().importFriends(json, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        // The first successful call ends the loop with its result. A null from the
                        // client is kept as is and later shown as a no-response error.
                        break;
                    } catch (ServerException e) {

                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        if (i == attempts) {
                            return e.getMessage();
                        }

                        // This sleep also runs after the last attempt, before the loop ends.
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ir) {
                            // Restores the interrupt flag and stops retrying. The result stays
                            // null, which onPostExecute reports as no response.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                    }
                }
                // Still null after three failures or an interrupt. Otherwise it holds the server's
                // response string.
                return result;
            }

            @Override
            protected void onPreExecute() {

                if(activity.isFinishing()) {
                    return;
                }

                // show() can throw if the activity's window is no longer valid. The dialog is then
                // skipped rather than crashing, and the trace is printed only in debug builds.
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

                try {
                    // Dismisses before the finishing check, so the dialog is closed even when the
                    // activity is going away.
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

                // Maps the server's reserved strings to error messages. Order matters only for the
                // null check, which must come first to avoid calling equals on null.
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
                    // A null listener is allowed here; the response is then dropped.
                    if(listener != null) {
                        listener.onFailure(result);
                    }
                }
            }
        }.execute("ImportFriends.php");
    }

    /**
     * Loads rankings from serverPath for the given country, with the same three-try retry and
     * dialog as the other requests. Unrecognised responses go to listener.onFailure.
     */
    public static void getRankings(final Activity activity, final String userId, final String serverPath, final int countryId, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        result = ServerClient.getInstance().getRankings(userId, serverPath, countryId, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;

                    } catch (ServerException e) {

                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }
                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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
                    // Uses the rankings-specific loading text instead of the generic one.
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

                // Checked before dismissing, so a finishing activity returns without a dismiss
                // call here.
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
                    // No null check on this path, so the listener must be non-null.
                    listener.onFailure(result);
                }
            }
        }.execute();
    }
    
    
    /**
     * Logs in with a user id and nickname. The result codes differ from the other requests: "0"
     * means an account error and "2" a rankings error.
     */
    public static void loginWithNickname(final Activity activity, final String userId, final String userNickname, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // Each attempt sends the same id and nickname, so a retry repeats the full
                        // login request.
                        result = ServerClient.getInstance().loginWithNickname(userId, userNickname, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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

                // Dismissed before the finishing check, as in importFriends.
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
                    // Here "0" is reported as an account error instead of the invalid-request
                    // error the other requests use.
                    AppUtils.showRequestFailed(activity);
                } else if(result.equals("2")){
                    AppUtils.showRankingsError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    AppUtils.showDbConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    AppUtils.showDbSelectError(activity);
                } else {
                    // The listener must be non-null on this path.
                    listener.onFailure(result);
                }
            }
        }.execute("LoginWithNicknameCheckBlock.php");
    }

    /**
     * Stores a secondary email for the user and nickname, behind the connecting dialog.
     * Unrecognised responses go to listener.onFailure.
     */
    public static void setSecondaryEmail(final Activity activity, final String userId, final String userNickname, final String email, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // A retry after a failed attempt resends the same email.
                        result = ServerClient.getInstance().setSecondaryEmail(userId, userNickname, email, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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
                    // The listener must be non-null on this path.
                    listener.onFailure(result);
                }
            }
        }.execute("SetSecondaryEmail.php");
    }

    /**
     * Fetches the user's monthly world rank; showAll is passed through to the client. Errors are
     * mapped as in the other requests.
     */
    public static void getMonthRankInWorld(final Activity activity, final String userId, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        result = ServerClient.getInstance().getMonthRankInWorld(userId, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        // The trace is printed only in debug builds, as in the catch above.
                        if (i == attempts) {
                            if(AppConstants.debugEnabled) {
                                e.printStackTrace();
                            }
                            return e.getMessage();
                        }

                        try {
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
                    // getText keeps any styling in the string resource, unlike getString.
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
                    listener.onFailure(result);
                }
            }
        }.execute("GetMyMonthRankInWorld.php");
    }


    /**
     * Fetches the recommended-apps list. A null listener is tolerated, as in importFriends.
     */
    public static void getRecommendedApps(final Activity activity, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // No user id is sent; only showAll and the encryption flag vary the
                        // request.
                        result = ServerClient.getInstance().getRecommendedApps(showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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

                // Dismissed before the finishing check, so the dialog always closes.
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

                // There is no "0" branch here, so a "0" response reaches the listener like any
                // other unrecognised string.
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
                    if(listener != null) {
                        listener.onFailure(result);
                    }
                }
            }
        }.execute("AndroidRecommendedApps.php");
    }

    /**
     * Loads one page of rankings for the user. pageNumber is passed to the client unchanged, with
     * no range check in this method.
     */
    public static void getRankingsPage(final Activity activity, final String userId, final int pageNumber, final boolean showAll, final  ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        result = ServerClient.getInstance().getRankingsPage(userId, pageNumber, showAll, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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
                    // The listener must be non-null on this path.
                    listener.onFailure(result);
                }
            }
        }.execute();
    }

    /**
     * Asks the server to reset the user's password. Because a failed attempt is retried up to
     * three times, the server may receive the same request more than once.
     */
    public static void requestPasswordReset(final Activity activity, final String userId, final ResponseListener listener){

        final ProgressDialog dialog = new ProgressDialog(activity);

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if(activity.isFinishing()) {
                    return null;
                }

                ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));

                //try 3 times with geometric delay
                long delay = new Random().nextInt(1000) + 1000;
                int attempts = 3;
                String result = null;
                for (int i = 0; i < attempts; i++) {
                    try {
                        // The user id is the only request data; the encryption flag is read per
                        // attempt.
                        result = ServerClient.getInstance().requestPasswordReset(userId, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
                        break;
                    } catch (ServerException e) {
                        if(AppConstants.debugEnabled) {
                            e.printStackTrace();
                        }

                        if (i == attempts) {
                            return e.getMessage();
                        }

                        try {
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
                    // The listener must be non-null on this path.
                    listener.onFailure(result);
                }
            }
        }.execute("RequestPasswordReset.php");
    }

}
