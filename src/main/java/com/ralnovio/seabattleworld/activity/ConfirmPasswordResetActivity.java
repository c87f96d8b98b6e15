/*
 * Lets a user finish a password reset by entering a code for the email passed in the "USER_EMAIL"
 * extra. The confirm button sends the email and code to the server, and the resend button asks the
 * server to start the reset again. In both cases the string reply opens a non-cancelable dialog
 * whose OK button closes the activity, while a ServerException reply does nothing. An empty code
 * or email is refused with a dialog before any request is made.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

public class ConfirmPasswordResetActivity extends Activity {

	private EditText confirmationCodeInput;
	private Button confirmButton;
	private BackButton backButton;
	private TextView emailView;

	private TextView headerView;

	private RelativeLayout rootLayout;

	/**
	 * Refuses an empty code with a dialog; otherwise it submits the displayed email with the code,
	 * and the reply dialog finishes the activity when OK is pressed.
	 */
	private class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (confirmationCodeInput.getText().toString().equals("")) {
				AppUtils.showMessageDialog(ConfirmPasswordResetActivity.this,
						getString(R.string.illegal_code),
						getString(R.string.you_must_enter_your_code));
				return;
			}

			ServerRequests2.confirmPasswordReset(ConfirmPasswordResetActivity.this,
					emailView.getText().toString(), confirmationCodeInput.getText().toString(),
					new ResponseListener() {

						@Override
						public void onFailure(String result) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									ConfirmPasswordResetActivity.this);
							builder
									.setTitle(R.string.password_changed)
									.setIcon(R.drawable.ic_launcher)
									.setMessage(R.string.password_changed_info)
									.setCancelable(false)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														final DialogInterface dialog,
														final int whichButton) {
													finish();
												}
											}).show();

						}

						@Override
						public void onResponse(ServerException e) {
						}

					});
		}

	}

	/**
	 * Requests a new reset for the displayed email. An empty email view, such as after a missing
	 * extra, produces a dialog instead of a request.
	 */
	private class ResendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (emailView.getText().toString().equals("")) {
				AppUtils.showMessageDialog(ConfirmPasswordResetActivity.this,
						getString(R.string.illegal_email),
						getString(R.string.your_email_was_lost));
				return;
			}

			ServerRequests2.requestPasswordReset(ConfirmPasswordResetActivity.this,
					emailView.getText().toString(), new ResponseListener() {

						@Override
						public void onFailure(String result) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									ConfirmPasswordResetActivity.this);
							builder
									.setTitle(R.string.resend_confirmation_code)
									.setIcon(R.drawable.ic_launcher)
									.setMessage(R.string.password_changed_info)
									.setCancelable(false)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														final DialogInterface dialog,
														final int whichButton) {
													finish();
												}
											}).show();

						}

						@Override
						public void onResponse(ServerException e) {
						}

					});
		}
	}

	private void initViews() {
		setContentView(R.layout.confirmpasswordreset);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		headerView = (TextView) findViewById(R.id.header);
		confirmationCodeInput = (EditText) findViewById(R.id.confirmation_code);
		emailView = (TextView) findViewById(R.id.email);
		confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new ConfirmClickListener());
		findViewById(R.id.resend).setOnClickListener(new ResendClickListener());
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		// Widths are fractions of screen width: on a 1080-pixel-wide screen the header and code
		// field get 972 px and the confirm button 982 px.
		final DisplayMetrics metrics = MenuViewFactory
				.getDisplayMetrics(this);
		MenuViewFactory.setRelativeTextViewWidth(headerView,
				(int) (metrics.widthPixels * 0.90));
		MenuViewFactory.setEditTextWidth(confirmationCodeInput,
				(int) (metrics.widthPixels * 0.90));
		MenuViewFactory.setRelativeButtonWidth(confirmButton,
				(int) (metrics.widthPixels * 0.91));
	}

	/**
	 * Views are built before the extras check so emailView exists. A missing "USER_EMAIL" calls
	 * finish, but setText still runs because finish only schedules closing.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		final String registeredEmail = extras.getString("USER_EMAIL");
		if (registeredEmail == null) {
			finish();
		}
		emailView.setText(registeredEmail);
	}

	/**
	 * Detaches the back button and unbinds drawables before dropping the view references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.detach();
		}
		AppUtils.unbindDrawables(rootLayout);
		headerView = null;
		confirmationCodeInput = null;
		emailView = null;
		confirmButton = null;
		rootLayout = null;
		backButton = null;
	}

}
