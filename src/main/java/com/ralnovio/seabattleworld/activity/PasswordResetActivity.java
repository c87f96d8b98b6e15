package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

/**
 * This class will read the password reset screen, and wait for a user to enter an e-mail
 * address.
 * <p/>
 * When the user hits continue, a password reset is requested for that address and the
 * user moves on to confirm the reset with the code they received.
 */
public class PasswordResetActivity extends Activity {
	
	/** Our root layout and necessary views. */
	private RelativeLayout rootLayout;
	
	/**
	 * This is the header text that the user will read.  
	 * It instructs them to enter a valid email address.
	 */
	private TextView headerText;
	
	/**The email address we will be using for password reset. */
	private EditText emailField;
	
	/** The two buttons we will use to advance this window.*/
	private Button continueButton;
	private Button gotCodeButton;
	
	/** This is used for monitoring the android button press. */
	private BackButton backButton;
	
	/** This is the main thread this will be handled on. */
	private Handler mainHandler;
	
	/**
	 * This will initialize all of our views. 
	 */
	private void initViews(){
		
		setContentView(R.layout.passwordreset);
		
		rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		
		/** This is the header text. */
		headerText = (TextView)findViewById(R.id.header);
		
		/** This is our text field. For use with an email. */
		emailField = (EditText)findViewById(R.id.email_address);
		
		/** 
		 * This is our first button. This is the continue
		 * button; it requests a password reset for the entered address.
		 */
		continueButton = (Button)findViewById(R.id.continues);
		// Continue asks the server for a reset first, and only its callback moves the user on.
		continueButton.setOnClickListener(new ContinueClickListener());
		
		/** This is our second and final button. */
		gotCodeButton = (Button)findViewById(R.id.got_code);
		
		// This button skips the server request for a user who already holds a code. It still
		// checks the address format.
		gotCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Verify the address is correct.
		        if(!AppUtils.isValidEmail(emailField.getText().toString())){

		            AppUtils.showMessageDialog(PasswordResetActivity.this,
		            		getString(R.string.illegal_email),
		            		getString(R.string.please_enter_a_valid_email_address));

		            return;
		        }
				
				// The address travels to ConfirmPasswordResetActivity as "USER_EMAIL". Finishing
				// here keeps this screen out of the back stack.
				Intent intent = new Intent(getApplicationContext(), ConfirmPasswordResetActivity.class);
				intent.putExtra("USER_EMAIL", emailField.getText().toString());
				startActivity(intent);
				
				finish();
			}
		});
		
		//This allows us to monitor for the android back button being 
		//pressed.
		backButton = (BackButton)findViewById(R.id.backButton);
		backButton.attach(this);
		
		//This is the menu view wrapper for setting up the element sizes.
		DisplayMetrics displayMetrics = MenuViewFactory.getDisplayMetrics(this);
				
		//TextView Header
		MenuViewFactory.setRelativeTextViewWidth(headerText, (int)(displayMetrics.widthPixels*0.9));
		//Edit Text Field
		MenuViewFactory.setEditTextWidth(emailField, (int)(displayMetrics.widthPixels*0.9));
		//Continue Button
		MenuViewFactory.setRelativeButtonWidth(continueButton, (int)(displayMetrics.widthPixels*0.91));
		//Got Code Button
		MenuViewFactory.setRelativeButtonWidth(gotCodeButton, (int)(displayMetrics.widthPixels*0.91));
	}
	
	/**
	 * This will allow the user to continue to the next page to enter
	 * their code.
	 */
	private class ContinueClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			//Verify the address is correct.
	        if(!AppUtils.isValidEmail(emailField.getText().toString())){

	            AppUtils.showMessageDialog(PasswordResetActivity.this,
	            		getString(R.string.illegal_email),
	            		getString(R.string.please_enter_a_valid_email_address));

	            return;
	        }
	        
	        // The address passed on later is read again from the field when the callback runs, not
	        // taken from this request.
	        ServerRequests2.requestPasswordReset(PasswordResetActivity.this,
	        		emailField.getText().toString(),
	        		new ResponseListener() {
						
						@Override
						public void onResponse(ServerException error) {}
						
						@Override
						public void onFailure(String response) {
							
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									
									if(emailField == null){
										return;
									}
									
									Intent intent = new Intent(getApplicationContext(), ConfirmPasswordResetActivity.class);
									intent.putExtra("USER_EMAIL", emailField.getText().toString());
									startActivity(intent);
									
									finish();
								}
							});
							
							
						}
					});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// mainHandler is created before initViews, so the listeners set up there can post to it
		// once clicked.
		mainHandler = new Handler(Looper.getMainLooper());
		
		initViews();
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if(backButton != null){
			backButton.detach();
		}
		
		AppUtils.unbindDrawables(rootLayout);
		
		headerText = null;
		rootLayout = null;
		
		emailField = null;
		continueButton = null;
		gotCodeButton = null;
		
		backButton = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}		
}
