/*
 * Lets a logged-in user take a photo with the camera and move a square overlay over the screen.
 * onCreate records the screen size, which initViews needs to place the overlay, and then builds
 * the views. onStart closes the activity when stored credentials are missing. The camera result
 * comes back through onActivityResult and is shown in the image view. Touches on the overlay are
 * replayed on the main-thread handler, which moves it by changing its layout margins. Helper
 * methods encode a bitmap as JPEG for upload and cache a thumbnail under the user's picture key.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UserProfileImageActivity extends Activity {

	/*******************************************************************************************************************
	 * Fields
	 ******************************************************************************************************************/

	// Views
	private ImageView userImage;

	private String userEmail;

	// Screen size properties
	private int screenHeight;

	private int screenWidth;

	// Selected image
	Bitmap selectedBitmap;

	// Image Path
	String tempPhotoPath = Environment.getExternalStorageDirectory() + File.separator
			+ "tmpPhoto.jpg";

	static final int CLIP_REQUEST_CODE = 0x02;

	// Switch modes
	static final int RESULT_NONE = 0;

	static final int MODE_DRAG = 1;

	// A matrix
	Matrix mainPicMatrix = new Matrix();

	Matrix avatarPicMatrix = new Matrix();

	int mode = RESULT_NONE;

	// First touch point coordinates
	PointF startPoint = new PointF();

	PointF clipImagePoint = new PointF();

	float scale = 1.0f;

	private static final int CAPTURE_REQUEST_CODE = 1;

	private ImageButton selectImageButton;

	private ImageButton clipButton;

	private BackButton backButton;
	private int pendingCount;

	// Offset between the touch point and the clip image's margins while dragging
	protected int clipCenterX;

	protected int clipCenterY;

	/**
	 * Main-looper handler, created in onCreate before initViews, so the touch listener and
	 * showCapturedImage always have one to post to.
	 */
	private Handler uiHandler = null;

	private ImageView clipImage;

	private ImageButton spareButton;

	private ImageButton extraButton;

	/*******************************************************************************************************************
	 * Methods
	 ******************************************************************************************************************/

	/**
	 * Requires user login
	 */
	private void requireLogin() {
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "");
		String password = PreferenceManager
				.getDefaultSharedPreferences(UserProfileImageActivity.this).getString(
						"password", "");
		// An empty email or password ends the activity.
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}

	/**
	 * Captures image
	 */
	private class CaptureClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Capturing with the visible camera
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

			startActivityForResult(intent, CAPTURE_REQUEST_CODE);
		}
	}

	/**
	 * Shows captured image
	 * 
	 * @param data
	 */
	private void showCapturedImage(final Intent data) {
		// Expects the result extras to hold a Bitmap under "data"; the bitmap is kept in
		// selectedBitmap before being shown.
		selectedBitmap = (Bitmap) data.getExtras().get("data");

		// This thing runs on the GUI thread in order to modify the GUI
		uiHandler.post(new Runnable() {

			public void run() {
				userImage.setImageBitmap(selectedBitmap);
			}
		});
	}

	/**
	 * Upload profile image
	 */
	private void uploadProfileImage(Bitmap bitmap) {
		// Encodes at full JPEG quality into memory, then sends the bytes with the stored email and
		// password; no result listener is passed.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

		byte[] data = stream.toByteArray();

		ServerRequests2.uploadAccountPicture(UserProfileImageActivity.this,
				PreferenceManager.getDefaultSharedPreferences(UserProfileImageActivity.this)
						.getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(UserProfileImageActivity.this)
						.getString("password", ""), data, null);
	}

	/**
	 * Writes the midpoint of the first two pointers into point; for example, (100,200) and
	 * (300,400) give (200,300). The event must carry at least two pointers.
	 */
	private void computerCenter(PointF point, MotionEvent event2) {
		float x = event2.getX(0) + event2.getX(1);
		float y = event2.getY(0) + event2.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Processes image
	 * 
	 * @param tempPhotoPath2
	 */
	private void processImageFile(String tempPhotoPath2) {
		// The thumbnail is loaded for the stored email, saved in BitmapCache under that user's
		// picture key, then uploaded, so the cached copy and the uploaded image come from the same
		// bitmap.
		String userEmail = PreferenceManager.getDefaultSharedPreferences(UserProfileImageActivity.this).getString("email", "");
		Bitmap bitmap = BitmapCache.getInstance().loadThumbnail(getApplicationContext(), userEmail, tempPhotoPath2);
		BitmapCache.getInstance().saveBitmap(getApplicationContext(), AppUtils.getPictureCacheKey(userEmail), bitmap);
		uploadProfileImage(bitmap);
	}

	/**
	 * Initializes views
	 */
	private void initViews() {
		setContentView(R.layout.userprofileimage);

		// Back button listener
		backButton = (BackButton) (findViewById(R.id.backButton));
		backButton.attach(this);
		userImage = (ImageView) findViewById(R.id.userImage);
		
		clipImage = (ImageView) findViewById(R.id.clipImage);


		// Clip down
		clipImagePoint.x = screenWidth / 2 - 100;
		clipImagePoint.y = screenHeight / 2 - 100;

		mainPicMatrix.postScale(100, 100, clipImagePoint.x, clipImagePoint.y);
		clipImage.setImageMatrix(mainPicMatrix);
		RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams) clipImage.getLayoutParams();
		rel_btn.setMargins(screenWidth / 2 - 100, screenHeight / 2 - 100, 100, 100);
		clipImage.setLayoutParams(rel_btn);
		clipImage.requestLayout();
		clipImage.setOnTouchListener( new View.OnTouchListener() {
			
			public boolean onTouch(final View view, final MotionEvent event) {
				
				// The framework reuses the event object once onTouch returns, so a copy is taken
				// for the posted task and recycled there after use.
				final MotionEvent copy = MotionEvent.obtain(event);
				uiHandler.post(new Runnable() {

					public void run() {

						// Raw screen coordinates are used because coordinates relative to the view
						// would shift as the view itself moves.
						int X = (int) copy.getRawX();
						int Y = (int) copy.getRawY();
						switch (copy.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
							// On press, store the finger's offset from the view's current left and
							// top margins.
							clipCenterX = X - lParams.leftMargin;
							clipCenterY = Y - lParams.topMargin;
							break;
						case MotionEvent.ACTION_UP:
							break;
						case MotionEvent.ACTION_MOVE:
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

							// On move, set the margins so that offset is kept, and the overlay
							// follows the finger from the point where it was grabbed; its size is
							// reset to 100x100 px.
							layoutParams.leftMargin = X - clipCenterX;
							layoutParams.topMargin = Y - clipCenterY;
							layoutParams.width = 100;
							layoutParams.height = 100;
							view.setLayoutParams(layoutParams);

							break;
						}
						copy.recycle();

					}

				} );
				// Returning true consumes the press, which is required to keep receiving MOVE and
				// UP events for this gesture.
				return true;
			}
		} );
		
		
		selectImageButton = (ImageButton) findViewById(R.id.selectImage);
		selectImageButton.setOnClickListener(new CaptureClickListener());
		clipButton = (ImageButton) findViewById(R.id.clip);
		clipButton.setOnClickListener(null);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful camera capture that returns data is shown; cancellations and other
		// request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == CAPTURE_REQUEST_CODE && data != null) {
			showCapturedImage(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler(Looper.getMainLooper());

		// Get screen parameters
		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(UserProfileImageActivity.this);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// initViews reads screenWidth and screenHeight, so it has to run after they are set.
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != backButton) {
			backButton.detach();
		}
		// Views are dropped here; onResume re-runs initViews whenever userImage is null.
		backButton = null;
		userImage = null;
		clipImage = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (userImage == null) {
			initViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Requires a login
		if (!isFinishing()) {
			requireLogin();
		}
	}

}
