/*
 * Shows the signed-in player's account settings and lets the player change the profile picture,
 * nickname, password or email, or remove the picture or the whole account. onResume rebuilds the
 * settings rows from stored preferences and the bitmap cache each time. A new picture passes
 * through a permission check, then the camera or gallery, then an optional crop, then decoding,
 * EXIF rotation and scaling to at most 100x100, before it is cached and uploaded. pendingImageUri
 * and cameraImagePath carry the picture flow across activity results, and they are saved with the
 * instance state. Removing the picture or the account goes through confirmation dialogs and server
 * requests, and the UI is updated from their callbacks.
 */
package com.ralnovio.seabattleworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DateUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.widget.LogoutButton;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity holding the settings rows and the picture pipeline; every callback runs against the
 * fields below, which live as long as this instance.
 */
public class AccountSettingsActivity extends Activity {

    /**
     * Request codes route results back into onActivityResult and onRequestPermissionsResult, so
     * values must stay distinct within each of those two groups.
     */
    private static final int REQUEST_CAMERA_IMAGE = 1;
    private static final int REQUEST_GALLERY_IMAGE = 3;
    private static final int REQUEST_CROP_IMAGE = 5;
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int REQUEST_STORAGE_PERMISSION = 200;

    /**
     * TAG serves android.util.Log debug output; LOG is the slf4j logger used for the picture flow.
     */
    private final static String TAG = AccountSettingsActivity.class.getSimpleName();
    private final static Logger LOG = LoggerFactory.getLogger(AccountSettingsActivity.class);

    /**
     * Obtained in onCreate before initViews and used by every row builder, so it must be set
     * before the first onResume.
     */
    private LayoutInflater inflater;
    /**
     * Holds the rows built in onResume; emptied and refilled on each resume and set to null in
     * onDestroy.
     */
    private LinearLayout settingsContainer;

    private RelativeLayout rootLayout;
    /**
     * Reassigned by addPictureRow on every resume, so it always points at the current row's image;
     * AvatarListener and the removal callback write into it.
     */
    private ImageView avatarView;
    private BackButton backButton;
    private LogoutButton logoutButton;
    private Button removeAccountButton;

    /**
     * Passed to ProfilePictureLoader in onCreate so that loader results can update avatarView.
     */
    private final AvatarListener avatarListener = new AvatarListener();
    private ProfilePictureLoader imageLoader = null;
    /**
     * Bound to the main looper; AvatarListener posts through it so view changes happen on the UI
     * thread.
     */
    private Handler handler;

    //---for camera picture--
    private Uri pendingImageUri;
    /**
     * Cleared with pendingImageUri at the start of each picture selection in PictureClick.
     */
    private Bitmap pendingBitmap;
    /**
     * Index picked in the single-choice dialog; -1 means nothing picked, and it returns to -1
     * after each OK press.
     */
    private int choiceIndex;

    /**
     * Absolute path of the camera output file, set only on API N and later by
     * createCameraImageUri; null for gallery picks, and it steers which branch applyCropResult
     * takes.
     */
    String cameraImagePath;

    // Reads the EXIF orientation of the image behind the given uri
    private int getOrientation(Uri data) throws IOException {
        // Resolves the file path through the MediaStore DATA column; a null path makes new File
        // throw, and a missing orientation tag makes parseInt throw, both surfacing as exceptions
        // to the caller.
        String picturePath = getFilePathFromUri(data);
        File f = new File(picturePath);
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        return Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    /**
     * Turns an EXIF orientation constant into a Matrix and returns a transformed copy; normal and
     * unknown values return the same bitmap. When a copy is made the input is recycled, so callers
     * must use only the returned bitmap afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        LOG.info("rotateBitmap: " + orientation);

        Matrix matrix = new Matrix();
        // Mirrored cases combine a rotation with postScale(-1, 1), so the mirror is applied after
        // the turn; for example TRANSPOSE rotates 90 degrees and then flips horizontally.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                LOG.info("ORIENTATION_NORMAL: " + orientation);
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                LOG.info("ORIENTATION_FLIP_HORIZONTAL: " + orientation);
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                LOG.info("ORIENTATION_ROTATE_180: " + orientation);
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                LOG.info("ORIENTATION_FLIP_VERTICAL: " + orientation);
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                LOG.info("ORIENTATION_TRANSPOSE: " + orientation);
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                LOG.info("ORIENTATION_ROTATE_90: " + orientation);
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                LOG.info("ORIENTATION_TRANSVERSE: " + orientation);
                // Rotating by -90 degrees is the same as rotating by 270 degrees, which is what
                // ROTATE_270 and TRANSVERSE need.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                LOG.info("ORIENTATION_ROTATE_270: " + orientation);
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            // Uses the full source area with filtering; for 90-degree turns the width and height
            // swap, so a 100x60 bitmap becomes 60x100.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Recycling happens only after the copy succeeds, so the input stays valid on the
            // failure path below.
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * Picks the picture source by API level and pending state, applies EXIF rotation for camera
     * files on API N and later, and falls back to the crop result's data bitmap. After startCrop
     * has launched a crop, pendingImageUri is null, so on API N and later only the data extra
     * feeds this method. The uri branches serve the path with no crop app, where startCrop
     * restores the uri and calls here with null data.
     */
    private void applyCropResult(Intent data) {
        Bitmap finalBmp = null;
        // Before API N the camera wrote to the AppUtils temp file, so that file is decoded with
        // subsampling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String uri = AppUtils.getTempImageFile().getPath();
            finalBmp = decodeScaledBitmap(uri);
        } else if (pendingImageUri != null && cameraImagePath != null) {
            LOG.info("storedUri ok ");

            File file = new File(cameraImagePath);
            finalBmp = decodeScaledBitmap(cameraImagePath);
            LOG.info("uri " + cameraImagePath);
            LOG.info("uri " + Uri.fromFile(file).getEncodedPath());

            //ROTATE THE IMAGE
            Bitmap rotatedBitmap = finalBmp;
            // Any failure here, such as a missing orientation tag making parseInt throw, keeps the
            // unrotated bitmap instead of aborting.
            try {
                ExifInterface ei = null;
                ei = new ExifInterface(file.getAbsolutePath());
                // The EXIF data is read from the same file that was decoded, so the rotation
                // matches the pixels.
                int orientation = Integer.parseInt(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
                rotatedBitmap = rotateBitmap(finalBmp, orientation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finalBmp = rotatedBitmap;
        } else if (pendingImageUri != null) {
            // Gallery path: decodes the full-resolution image from the content resolver. Errors
            // are swallowed and leave finalBmp null, so the data-extra fallback or the error
            // dialog applies.
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(pendingImageUri);
                finalBmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // ignore
            } finally {
                // The stream is closed in finally so that it is released even when decoding
                // throws.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The crop intent asked for return-data, so its result carries the bitmap under "data". A
        // null extras bundle throws here, which onActivityResult's catch turns into the failure
        // dialog.
        if (finalBmp == null && data != null) {
            finalBmp = (Bitmap) data.getExtras().get("data");
        }

        if (null != finalBmp) {
            LOG.info("finalBmp is ok");
            int w = finalBmp.getWidth();
            int h = finalBmp.getHeight();
            // Any side over 100 forces exactly 100x100 without keeping the aspect ratio; a 300x200
            // bitmap becomes 100x100. Bitmaps at or under 100 on both sides are kept as they are.
            if (h > 100 || w > 100) {
                finalBmp = Bitmap.createScaledBitmap(finalBmp, 100, 100, true);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountSettingsActivity.this);
            String email = prefs.getString("email", "");
            // Caches under the key derived from the stored email; addPictureRow and AvatarListener
            // read the same key, so the new picture shows up at once.
            BitmapCache.getInstance().saveBitmap(getApplicationContext(), AppUtils.getPictureCacheKey(email), finalBmp);
            saveAccountPicture(finalBmp);
            // Calls onResume directly to rebuild the rows so that addPictureRow picks up the
            // bitmap just cached.
            onResume();
        } else {
            // Reached when no source produced a bitmap.
            AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world),
                    "Failed to set profile picture. Try again choosing another image source or use camera.");
        }
    }

    /**
     * Compresses to JPEG at quality 100 in memory and uploads it with the stored email and
     * password; the null listener means the upload outcome is not observed here.
     */
    private void saveAccountPicture(Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] pictureData = stream.toByteArray();
        ServerRequests2.uploadAccountPicture(this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                pictureData, null);
    }

    /**
     * Asks the media scanner, by broadcast, to index the file at the given path through a file
     * uri.
     */
    private void scanMediaFile(String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false, and the action then continues in onRequestPermissionsResult under
     * the same requestCode.
     */
    private boolean checkPermission(String permission, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(), permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            LOG.info("Not granted " + permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second subsamples so the
     * smaller side stays near or above 100. For 4000x3000, scaleX is 40 and scaleY is 30, so the
     * scale is 30; BitmapFactory rounds that down to 16, giving about 250x187.
     */
    private Bitmap decodeScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the call returns null and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        int scaleX = imageWidth / (100);
        int scaleY = imageHeight / (100);
        // Taking the minimum keeps the smaller side at or above 100 before applyCropResult scales.
        // An image under 100 on either side gives 0, and any sample size of 1 or below decodes at
        // full size.
        int scale = Math.min(scaleX, scaleY);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * Finishes the screen when either the stored email or password is empty; onStart calls it on
     * every start.
     */
    private void finishIfNotLoggedIn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountSettingsActivity.this);
        String email = prefs.getString("email", "");
        String password = prefs.getString("password", "");
        if (email.equals("") || password.equals("")) {
            finish();
        }
    }

    /**
     * Queries the MediaStore DATA column for the uri. Returns null when the cursor is null, empty,
     * or lacks the column, and closes the cursor on every path.
     */
    private String getFilePathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(projection[0]);
            String path = columnIndex < 0 ? null : cursor.getString(columnIndex);
            return path;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Launches the system crop action, requesting a square 100x100 result returned as a bitmap. On
     * success pendingImageUri is cleared; when no crop app exists it is restored and the uncropped
     * image is processed at once through applyCropResult(null).
     */
    private void startCrop(Uri uri) {
        LOG.info("performCropBtmap " + uri.getEncodedPath());
        // Kept so the catch block can restore the uri that applyCropResult needs on the no-crop
        // path.
        Uri backUpUri = pendingImageUri;
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 100);
            cropIntent.putExtra("outputY", 100);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", true);

            // On API N and later the image is a content uri, so read and write grants are added to
            // the intent for the crop app that receives it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                grantUriPermission(getApplicationContext().getPackageName() + ".provider", uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            LOG.info("startActivityForResult RESULT_CROP_IMAGE");
            startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
            // Cleared only after the launch succeeds; this makes applyCropResult take the crop
            // result's data bitmap once the crop returns.
            pendingImageUri = null;
        } catch (ActivityNotFoundException e) {
            pendingImageUri = backUpUri;
            AppUtils.showToast(getApplicationContext(), "No Crop found");
            // Without a crop app the original image goes straight into the decode, rotate and
            // scale path.
            applyCropResult(null);
        }
    }

    /**
     * Before API N it returns a file uri for the AppUtils temp file and leaves cameraImagePath
     * null. On API N and later it exposes files/images/tmp_bw_image.jpg through FileProvider, so
     * every capture overwrites the same file. The uri is also stored in pendingImageUri because
     * the camera result does not return it.
     */
    private Uri createCameraImageUri() {
        Uri result;
        // Reset first so a path from an earlier capture cannot steer applyCropResult into the
        // camera branch.
        cameraImagePath = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Uri.fromFile(AppUtils.getTempImageFile());
        } else {
            File fileDir = new File(getApplicationContext().getFilesDir(), "images");
            // The images directory may not exist on first use, and FileProvider needs the parent
            // directory present.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            File path = new File(fileDir, "tmp_bw_image.jpg");
            cameraImagePath = path.getAbsolutePath();
            LOG.info("cameraImagePAth: " + cameraImagePath);
            result = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", path);
            grantUriPermission(getApplicationContext().getPackageName() + ".provider", result,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        pendingImageUri = result;
        return result;
    }

    /**
     * Inflates the layout and wires the fixed controls. It must run before onResume because the
     * row builders add to settingsContainer.
     */
    private void initViews() {
        setContentView(R.layout.accountsettings);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = (BackButton)
                findViewById(R.id.backButton);
        // Back button attachment is undone in onDestroy through detach.
        backButton.attach(this);

        settingsContainer = (LinearLayout)
                findViewById(R.id.accountSettings);

        logoutButton = (LogoutButton)
                findViewById(R.id.logout);
        logoutButton.attach(this);

        removeAccountButton = (Button)
                findViewById(R.id.remove_account);
        removeAccountButton.setOnClickListener(new RemoveAccountClick());
    }

    /**
     * Starts the camera with EXTRA_OUTPUT so the full-size image goes to the prepared uri; the
     * result then carries no image, and onActivityResult relies on pendingImageUri. It is reached
     * directly when permission is already held, or from the permission callback.
     */
    private void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // createCameraImageUri runs while the intent is built, so pendingImageUri and
            // cameraImagePath are set before the camera starts.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraImageUri());
            startActivityForResult(cameraIntent, REQUEST_CAMERA_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            LOG.info("ActivityNotFoundException ", anfe);
            AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "This device do not have a camera.");
        }
    }

    /**
     * Opens an image picker over MediaStore images wrapped in a chooser; the selection returns
     * under REQUEST_GALLERY_IMAGE.
     */
    private void openGallery() {
        LOG.info("openSelectGallery");
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/jpg");
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
                    REQUEST_GALLERY_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            LOG.info("ActivityNotFoundException ", anfe);
            AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "This device doesn't support the crop action!");
        }
    }

    /**
     * Asks for confirmation and then requests removal on the server. The local cleanup runs in the
     * listener's onFailure callback: it resets the avatar, drops the cache entry, deletes the
     * stored file and shows a notice, while onResponse does nothing.
     */
    private void removePicture() {
        AppUtils.showConfirmDialog(AccountSettingsActivity.this,
                "Are you sure you want to remove your account picture?",
                "Remove Account Picture", "Cancel", new AppUtils.DialogCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onComplete() {
                        ServerRequests2.removeAccountPicture(AccountSettingsActivity.this,
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
                                new ResponseListener() {
                                    @Override
                                    public void onResponse(ServerException exception) {
                                    }

                                    @Override
                                    public void onFailure(String result) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        String email = prefs.getString("email", "");
                                        // The same key names both the cache entry and the stored
                                        // file, which is key plus ".jpg" in the app's private
                                        // files.
                                        String sanitizedEmail = AppUtils.getPictureCacheKey(email);
                                        // Show the default user avatar again.
                                        Drawable drawable = DrawableCache.getInstance().getDrawable(AccountSettingsActivity.this, "user");
                                        avatarView.setImageDrawable(drawable);
                                        BitmapCache.getInstance().removeFromCache(sanitizedEmail);
                                        // delete serialized bitmap
                                        File storedBitmap;
                                        storedBitmap = getFileStreamPath(sanitizedEmail + ".jpg");
                                        // delete stored image (if it exists)
                                        if (storedBitmap != null && storedBitmap.exists())
                                            storedBitmap.delete();
                                        AppUtils.showMessageDialog(AccountSettingsActivity.this, "Account Picture Removed", "Your account picture has been removed. Please note that it takes up to 12 hours before the image is deleted from all image caches.");
                                    }
                                });
                    }
                });
    }

    /**
     * Builds the password row from the shared text-row layout and shows a fixed mask in place of
     * the value. The label height is 45dp in pixels, so a density of 2.0 gives 90px.
     */
    private void addPasswordRow() {
        final View root = inflater.inflate(R.layout.account_change_textbox, null);
        RelativeLayout background = (RelativeLayout) root.findViewById(R.id.background);
        // The gradient background without rounding fits this row's place in the middle, between
        // the nickname and email rows.
        background.setBackgroundResource(R.drawable.backgound_gradient_color);
        final TextView label = (TextView) root.findViewById(R.id.header);
        label.setText(getString(R.string.password));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                label.getLayoutParams();
        layoutParams.height = (int) (45.0f * MenuViewFactory.getDisplayMetrics(this).density);
        label.setLayoutParams(layoutParams);
        label.requestLayout();
        final TextView value = (TextView) root.findViewById(R.id.accountText);
        value.setText("***");
        // Tapping opens the password change screen by its action string.
        root.setOnClickListener(new PasswordClick());
        settingsContainer.addView(root);
    }

    /**
     * Builds the last row, so it uses the bottom-rounded background; the value is the account
     * email from AppUtils.
     */
    private void addEmailRow() {
        final View root = inflater.inflate(R.layout.account_change_textbox, null);
        RelativeLayout background = (RelativeLayout) root.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.bottom_rounded);
        final TextView label = (TextView) root.findViewById(R.id.header);
        label.setText(getString(R.string.email));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                label.getLayoutParams();
        layoutParams.height = (int) (45.0f * MenuViewFactory.getDisplayMetrics(this).density);
        label.setLayoutParams(layoutParams);
        label.requestLayout();
        final TextView value = (TextView) root.findViewById(R.id.accountText);
        value.setText(AppUtils.getAccountEmail(getApplicationContext()));
        root.setOnClickListener(new EmailClick());
        settingsContainer.addView(root);
    }

    /**
     * Builds the first text row, with a top-rounded background; the value is the stored nickname,
     * or empty when none is stored.
     */
    private void addNicknameRow() {
        final View root = inflater.inflate(R.layout.account_change_textbox, null);
        RelativeLayout background = (RelativeLayout) root.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.top_rounded);
        final TextView label = (TextView) root.findViewById(R.id.header);
        label.setText(getString(R.string.nickname));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                label.getLayoutParams();
        layoutParams.height = (int) (45.0f * MenuViewFactory.getDisplayMetrics(this).density);
        label.setLayoutParams(layoutParams);
        label.requestLayout();
        final TextView value = (TextView) root.findViewById(R.id.accountText);
        value.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));
        root.setOnClickListener(new NickChangeClick());
        settingsContainer.addView(root);
    }

    /**
     * Fills the avatar by looking in the in-memory cache first, then asking imageLoader, then
     * falling back to the default "user" drawable. The size is 60dp times a multiplier of 1.4 for
     * tablets, 1.3 for large screens and 1.2 otherwise; a phone at density 3.0 gets 60*3*1.2 =
     * 216px square.
     */
    private void addPictureRow() {
        final View root = inflater.inflate(R.layout.change_picture, null);
        RelativeLayout background = (RelativeLayout) root.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.bottom_rounded);
        avatarView = (ImageView) root.findViewById(R.id.userImage);
        Bitmap bitmap = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "")));
        if (bitmap == null) {
            // imageLoader was built with avatarListener, which redraws avatarView from the cache
            // when it reports success.
            bitmap = imageLoader.getProfilePicture(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));

            if (bitmap == null) {
                Drawable drawable = DrawableCache.getInstance().getDrawable(this, "user");
                avatarView.setImageDrawable(drawable);
            } else {
                avatarView.setImageBitmap(bitmap);
            }
        } else {
            avatarView.setImageBitmap(bitmap);
        }
        ViewGroup.LayoutParams params = avatarView.getLayoutParams();
        double heightMultiplier = AppUtils.isTablet(getApplicationContext()) ? 1.4 :
                AppUtils.isLargeScreen(getApplicationContext()) ? 1.3 : 1.2;
        params.height = (int) (60.0f * MenuViewFactory.getDisplayMetrics(this).density * heightMultiplier);
        params.width = (int) (60.0f * MenuViewFactory.getDisplayMetrics(this).density * heightMultiplier);
        avatarView.setLayoutParams(params);
        avatarView.requestLayout();
        TextView value = (TextView) root.findViewById(R.id.title);
        value.setText(getString(R.string.change_picture));
        root.setOnClickListener(new PictureClick());
        // The tag holds the stored email for this picture row.
        root.setTag(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""));
        settingsContainer.addView(root);
    }

    /**
     * An empty TextView that adds vertical space between the picture row and the text rows.
     */
    private void addSpacerRow() {
        TextView spacer = new TextView(this);
        spacer.setText("");
        settingsContainer.addView(spacer);
    }

    /**
     * Inserts the bitmap into MediaStore with the title "Title" and parses the returned string
     * back into a Uri.
     */
    public Uri insertImageToMediaStore(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancel leaves the pending state untouched.
     * Each step of the picture flow runs inside one try, and any exception in it shows the generic
     * failure dialog.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == REQUEST_CAMERA_IMAGE) {
                    AppUtils.showToast(getApplicationContext(), "RESULT_LOAD_IMAGE");
                    // pendingImageUri was set before the camera started, or restored in onCreate
                    // if the activity was recreated; if it is null, the exception thrown here ends
                    // in the catch below.
                    LOG.info("RESULT_LOAD_IMAGE " + pendingImageUri.getEncodedPath());
                    startCrop(pendingImageUri);
                } else if (requestCode == REQUEST_GALLERY_IMAGE) {
                    AppUtils.showToast(getApplicationContext(), "RESULT_LOAD_IMAGE_CONTENT");
                    LOG.info("RESULT_LOAD_IMAGE_CONTENT");
                    // Clears AppUtils' pending image state before the gallery pick is processed.
                    AppUtils.clearPendingImage();
                    Uri selectedImage = data.getData();
                    InputStream in = getContentResolver().openInputStream(selectedImage);
                    // The decode result is discarded; opening the stream checks that the uri can
                    // be read, and failure throws into the outer catch.
                    BitmapFactory.decodeStream(in);

                    if (in != null) {
                        in.close();
                    }
                    pendingImageUri = selectedImage;
                    // Clearing the camera path makes applyCropResult use the content-stream branch
                    // if no crop app exists.
                    cameraImagePath = null;

                    LOG.info("selectedImage " + selectedImage.getEncodedPath());
                    LOG.info("selectedImage " + getFilePathFromUri(selectedImage));
                    // The inner catch keeps a crop launch failure from reaching the outer handler,
                    // while showing the same message.
                    try {
                        startCrop(selectedImage);
                    } catch (Exception e) {
                        LOG.info("onActivityResult", e);
                        AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "Failed to set profile picture. Try again choosing another image source or use camera.");

                    }
                } else if (requestCode == REQUEST_CROP_IMAGE) {
                    LOG.info("RESULT_CROP_IMAGE");
                    // The cropped bitmap, or the fallback sources, are processed and uploaded.
                    applyCropResult(data);
                }
            } catch (Exception e) {
                LOG.info("onActivityResult", e);
                AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "Failed to set profile picture. Try again choosing another image source or use camera.");

            }
        }
    }

    /**
     * Adds nothing to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The inflater must exist before initViews, and the handler before the loader whose callbacks
     * post to it. Pending picture state is restored so a camera round trip survives recreation of
     * the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        initViews();

        handler = new Handler(Looper.getMainLooper());
        imageLoader = new ProfilePictureLoader(this, avatarListener);

        if (savedInstanceState != null) {
            pendingImageUri = savedInstanceState.getParcelable("pendingImageUri");
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingImageUri", pendingImageUri);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * Releases the back button attachment, the shared drawable cache, the view drawables and the
     * rows, then drops the view references. AvatarListener guards on isFinishing and on a null
     * avatarView for callbacks arriving late.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (backButton != null) {
            backButton.detach();
        }
        DrawableCache.getInstance().clearCache();

        AppUtils.unbindDrawables(rootLayout);

        if (settingsContainer != null) {
            settingsContainer.removeAllViews();
        }

        settingsContainer = null;
        backButton = null;
        logoutButton = null;

        rootLayout = null;
    }

    /**
     * Continues the action that checkPermission deferred. Empty grantResults, as from an
     * interrupted request, count as a denial and show the failure dialog.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    LOG.info("onRequestPermissionsResult", requestCode + permissions.toString());
                    AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "Failed to set profile picture. Try again choosing another image source or use camera.");
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    LOG.info("onRequestPermissionsResult", requestCode + permissions.toString());
                    AppUtils.showMessageDialog(AccountSettingsActivity.this, getString(R.string.sea_battle_world), "Failed to set profile picture. Try again choosing another image source or use camera.");
                }
                break;
        }
    }

    /**
     * Rebuilds every row from scratch, so values changed on other screens show on return. The
     * order picture, spacer, nickname, password, email matches the top-rounded, gradient and
     * bottom-rounded backgrounds. applyCropResult also calls this directly.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (settingsContainer != null) {
            settingsContainer.removeAllViews();
        }

        addPictureRow();
        addSpacerRow();
        addNicknameRow();
        addPasswordRow();
        addEmailRow();
    }

    /**
     * Checked on every start, so the screen closes whenever the stored credentials have become
     * empty.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!isFinishing()) {
            finishIfNotLoggedIn();
        }
    }

    /**
     * Receives results from ProfilePictureLoader and redraws the avatar on the main thread from
     * the bitmap cache.
     */
    private class AvatarListener implements ProfilePictureLoader.ProfileLoadListener {
        @Override
        public void onSuccess(final String email) {
            // Checked here and again inside the runnable, since the activity can start finishing
            // between posting and running.
            if (isFinishing()) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(AccountSettingsActivity.this);

                    if (avatarView != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
                        // Sets 60dp without the screen-size multiplier used in addPictureRow; at
                        // density 2.0 that is 120px square. The cast requires the avatar's parent
                        // in change_picture to be a RelativeLayout.
                        layoutParams.height = (int) (60.0f * metrics.density);
                        layoutParams.width = (int) (60.0f * metrics.density);
                        avatarView.setLayoutParams(layoutParams);

                        // Reads the cache under the key for the reported email, so the image must
                        // be stored there under that key.
                        Bitmap bitmap = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(email));
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap);
                        } else {
                            Drawable drawable = DrawableCache.getInstance().getDrawable(AccountSettingsActivity.this, "user");
                            avatarView.setImageDrawable(drawable);
                        }

                        avatarView.requestFocus();
                    }
                }
            });
        }

        /**
         * The avatar keeps whatever addPictureRow set, which may be the default drawable.
         */
        @Override
        public void onFailure(String email) {
            // Do nothing.
        }
    }

    /**
     * Opens the email change screen through its action string.
     */
    private class EmailClick implements OnClickListener {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.CHANGE_EMAIL");
            startActivity(intent);
        }
    }

    /**
     * Allows a nickname change only when the last change is older than the allowed period.
     * nick_change_days defaults to 1 and is converted to minutes, so 3 days gives 60*3*24 = 4320
     * minutes.
     */
    private class NickChangeClick implements OnClickListener {
        @Override
        public void onClick(final View v) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountSettingsActivity.this);
            int changeDays = prefs.getInt("nick_change_days", 1);
            Log.d(TAG, "nick_change_days: " + (60 * changeDays * 24));
            // last_nick_change_days is read as a long with a default of 0 and passed with the
            // minute limit to DateUtils.isOlderThanMinutes.
            boolean canChangeNick = DateUtils.isOlderThanMinutes(
                    prefs.getLong("last_nick_change_days", 0), 60 * changeDays * 24);

            if (canChangeNick) {
                Intent intent = new Intent("com.ralnovio.seabattleworld.activity.CHANGE_NICKNAME");
                startActivity(intent);
            } else {
                AppUtils.showMessageDialog(
                        AccountSettingsActivity.this,
                        "Change Nick",
                        "Sorry, but you may only change your nickname once every " +
                                changeDays + " day period.");
            }
        }
    }

    /**
     * Opens the password change screen through its action string.
     */
    private class PasswordClick implements OnClickListener {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.CHANGE_PASSWORD");
            startActivity(intent);
        }
    }

    /**
     * Shows the image agreement first and opens the source choice only after the player agrees.
     * The item list depends on camera hardware: with a camera it is camera, gallery and remove;
     * without one it is gallery and remove, so the switch indices below must follow each array.
     */
    private class PictureClick implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // Resets leftover state from an earlier attempt before a new selection starts.
            pendingBitmap = null;
            pendingImageUri = null;
            choiceIndex = -1;

            PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                final CharSequence[] items = {
                        getString(R.string.use_camera),
                        getString(R.string.select_from_gallery),
                        "Remove Account Picture"
                };
                new AlertDialog.Builder(AccountSettingsActivity.this)
                        .setTitle(getString(R.string.sea_battle_world))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(R.string.image_agreement)
                        .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(AccountSettingsActivity.this)
                                        .setTitle(R.string.profile_image)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialogInterface, final int index) {
                                                // The pick is only recorded here; nothing runs until
                                                // OK is pressed.
                                                choiceIndex = index;
                                            }
                                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // OK with nothing picked leaves choiceIndex at -1, which
                                        // hits default and does nothing.
                                        switch (choiceIndex) {
                                            case 0:
                                                // When the camera permission is missing, the request
                                                // starts and launchCamera runs later from
                                                // onRequestPermissionsResult.
                                                if (checkPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION)) {
                                                    launchCamera();
                                                }
                                                break;
                                            case 1:
                                                // The gallery is gated on WRITE_EXTERNAL_STORAGE;
                                                // once granted, openGallery runs here or from the
                                                // permission callback.
                                                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION)) {
                                                    openGallery();
                                                }
                                                break;
                                            case 2:
                                                removePicture();
                                                break;
                                            default:
                                                break;
                                        }
                                        // Reset so the next dialog starts with no pick.
                                        choiceIndex = -1;
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            } else {
                // Without a camera the indices shift down by one: 0 is gallery and 1 is remove.
                final CharSequence[] items = {
                        getString(R.string.select_from_gallery),
                        "Remove Account Picture"
                };
                new AlertDialog.Builder(AccountSettingsActivity.this)
                        .setTitle(getString(R.string.sea_battle_world))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(R.string.image_agreement)
                        .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LOG.info("Select from Gallery");
                                new AlertDialog.Builder(AccountSettingsActivity.this)
                                        .setTitle(R.string.profile_image)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialogInterface, final int index) {
                                                choiceIndex = index;
                                            }
                                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // The cases follow the two-item array above, not the
                                        // three-item one.
                                        switch (choiceIndex) {
                                            case 0:
                                                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION)) {
                                                    openGallery();
                                                }
                                                break;
                                            case 1:
                                                removePicture();
                                                break;
                                            default:
                                                break;
                                        }
                                        // Reset so the next dialog starts with no pick.
                                        choiceIndex = -1;
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

    /**
     * Confirms, then asks the server for active game counts. Removal proceeds to the
     * remove-account screen only when no entry has a count above zero; otherwise the active games
     * are listed.
     */
    private class RemoveAccountClick implements OnClickListener {
        @Override
        public void onClick(View view) {
            AppUtils.showConfirmDialog(AccountSettingsActivity.this,
                    "Are you sure you want to remove your account?",
                    "Remove", "Cancel", new AppUtils.DialogCallback() {
                        @Override
                        public void onCancel() {
                            // Do nothing.
                        }

                        @Override
                        public void onComplete() {
                            ServerRequests2.getActiveGamesCount(
                                    AccountSettingsActivity.this,
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
                                    new ResponseListener() {
                                        @Override
                                        public void onResponse(ServerException exception) {

                                        }

                                        @Override
                                        public void onFailure(String result) {
                                            // The server reply arrives in onFailure as a string.
                                            // Entries are separated by ";" and each entry is
                                            // "code|count"; for "rw|2;bw", rw counts 2 and bw is
                                            // padded to 0.
                                            boolean hasActive = false;
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("You currently have active games in the following World Board Games apps:\n\n");

                                            String[] splitArray = result.split("\\;");
                                            for (String array : splitArray) {
                                                String gameName = "";
                                                int gameCount = 0;
                                                String[] splitArray2 = array.split("\\|");
                                                // An entry with no "|" is treated as having a count
                                                // of 0.
                                                if (splitArray2 != null && splitArray2.length == 1) {
                                                    splitArray2 = new String[]{splitArray2[0], "0"};
                                                }
                                                // Entries with more than one "|" fail this check and
                                                // are skipped. A count that is not an integer makes
                                                // parseInt throw.
                                                if (splitArray2 != null && splitArray2.length == 2) {
                                                    gameName = splitArray2[0];
                                                    gameCount = Integer.parseInt(splitArray2[1]);
                                                    if (AppConstants.debugEnabled) {
                                                        Log.d(TAG, "gameName   : " + gameName);
                                                        Log.d(TAG, "gameCount : " + gameCount);
                                                    }
                                                    // Any positive count blocks removal; a code outside
                                                    // the four matched below still blocks it but adds no
                                                    // name to the message.
                                                    if (gameCount > 0) {
                                                        hasActive = true;
                                                        if (gameName.equalsIgnoreCase("yw"))
                                                            sb.append("\tYatzy World");
                                                        else if (gameName.equalsIgnoreCase("rw")) {
                                                            sb.append("\tReversi World");
                                                        } else if (gameName.equalsIgnoreCase("bw"))
                                                            sb.append("\tSea Battle World");
                                                        else if (gameName.equalsIgnoreCase("ww"))
                                                            sb.append("\tTrain Word (iOS)");
                                                    }
                                                }
                                            }

                                            // The closing sentence is appended in every case but
                                            // is shown only when some game is active.
                                            sb.append("\n\nYour account cannot be removed until you finish or resign from all active games.");
                                            // With no active games the remove-account screen opens
                                            // through its action string.
                                            if (hasActive) {
                                                AppUtils.showMessageDialog(
                                                        AccountSettingsActivity.this,
                                                        "Active Games Present",
                                                        sb.toString());
                                            } else {
                                                startActivity(new Intent("com.ralnovio.seabattleworld.activity.REMOVE_ACCOUNT"));
                                            }
                                        }
                                    });
                        }
                    });
        }
    }
}
