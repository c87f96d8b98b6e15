/*
 * Shows the help page from the help_url string in a WebView with JavaScript enabled. A
 * non-cancelable progress dialog is shown while loading, and a message dialog appears if loading
 * fails. onStart closes the screen when no email or password is stored. onDestroy dismisses the
 * dialog and destroys the WebView so neither outlives the activity.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.widget.BackButton;

public class HelpActivity extends Activity {
	
	private WebView webView;
	private BackButton backButton;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			finishIfNotLoggedIn();
		}
	}
	
	private void finishIfNotLoggedIn() {
		String email = PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).getString("password", "");
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed before release so a dialog still showing when the activity is destroyed is not
		// left attached to a dead window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (webView != null) {
			webView.destroy();
		}
		webView = null;
		if (backButton != null) {
			backButton.detach();
		}
		backButton = null;
	}
	
	private void initViews() {
		setContentView(R.layout.help);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.loadUrl(getString(R.string.help_url));
		webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        
        final ProgressDialog progDailog = new ProgressDialog(this);
        progressDialog = progDailog;
        progDailog.setMessage(getString(R.string.loading));
        progDailog.setCancelable(false);
        
        final Activity activity = this;
        
        webView.setWebChromeClient(new WebChromeClient() {
            // Called repeatedly while the page loads; show() runs on each call and the dialog
            // closes only once progress reaches 100. Being non-cancelable, it blocks the screen
            // until then.
            public void onProgressChanged(WebView view, int progress) {
                progDailog.show();
                progDailog.setProgress(0);
                activity.setProgress(progress * 1000);
                if (progress == 100 && progDailog.isShowing())
                    progDailog.dismiss();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Any load error raises a dialog, and it does not dismiss the progress dialog.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	String value = getString(R.string.sea_battle_world);
            	String value2 = "Trouble getting the web page, please try later.";
            	AppUtils.showMessageDialog(activity, value, value2);
            }
        });
	}
}
