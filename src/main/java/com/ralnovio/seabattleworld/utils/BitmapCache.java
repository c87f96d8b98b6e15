package com.ralnovio.seabattleworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.LruCache;

import com.ralnovio.seabattleworld.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Class BitmapCache.
 */
public class BitmapCache {

	private static final int MAX_THUMBNAIL_SIZE = 100;
	/**
	 * Bitmap cache limit in KB, one eighth of the heap. A 256 MB heap gives 32768 KB.
	 */
	final int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
	final int cacheSize = cacheSizeKb / 8;
	private static LruCache<String, Bitmap> bitmapLruCache = null;
	private static final BitmapCache INSTANCE = new BitmapCache();
	private static final String JPG_EXTENSION = ".jpg";

	private BitmapCache() {
		// The static field is assigned here, so this must keep the same field-order rule as
		// DrawableCache.
		bitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap) {
				// This is the real pixel memory in KB. A 100x100 ARGB_8888 bitmap has 400 row
				// bytes times 100 rows, which is 39 KB.
				return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
			}
		};
	}

	/**
	 * Gets the single instance of BitmapCache.
	 *
	 * @return single instance of BitmapCache
	 */
	public static BitmapCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Load thumbnail.
	 *
	 * @param context the context
	 * @param url the url
	 * @param filename the filename
	 * @return the bitmap
	 */
	public Bitmap loadThumbnail(Context context, String url, String filename) {
		// The result is always 100x100 and the aspect ratio is not kept. A 120x60 source scales by
		// 0.83 horizontally and 1.67 vertically.
		Bitmap bmp = decodeSampled(new File(filename));

		if (bmp == null) {
			return null;
		}

		final int width = bmp.getWidth();
		final int height = bmp.getHeight();
		final int newWidth = MAX_THUMBNAIL_SIZE;
		final int newHeight = MAX_THUMBNAIL_SIZE;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}

	/**
	 * Decodes the file into a Bitmap, downsizing if necessary.
	 *
	 * @param file the file
	 * @return {@link Bitmap} resulted from the file
	 */
	public static Bitmap decodeSampled(final File file) {
		Bitmap bitmap = null;

		try {
			int inSampleSize = 1;
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the dimensions and allocates no pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fileInputStream = new FileInputStream(file);

			BitmapFactory.decodeStream(fileInputStream, null, o);
			fileInputStream.close();

			if (o.outHeight > MAX_THUMBNAIL_SIZE || o.outWidth > MAX_THUMBNAIL_SIZE) {
				// This picks a power of two near the longest side divided by 100. 800 px gives 8
				// and a 100 px result; 300 px gives log2(3) = 1.58, which rounds to 2, so the
				// sample is 4 and the result is 75 px.
				inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(MAX_THUMBNAIL_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// New options, so inJustDecodeBounds is false and this pass decodes pixels.
			o = new BitmapFactory.Options();
			o.inSampleSize = inSampleSize;

			// The stream is reopened because the bounds pass already read the first one.
			fileInputStream = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fileInputStream, null, o);
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Decodes at full size with no sampling. Returns null on an IOException.
	 */
	public Bitmap decodeFile(final File file) {
		Bitmap bitmap = null;

		try {
			final FileInputStream fileInputStream = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fileInputStream, null, null);
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Clear cache.
	 */
	public void clearCache() {
		bitmapLruCache.evictAll();
	}

	/**
	 * Sets the player image.
	 *
	 * @param context the context
	 * @param rankingRowLayout the ranking row layout
	 * @param nick the nick
	 */
	public void setPlayerImage(final Activity context, final LinearLayout rankingRowLayout, final String nick) {
		final DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(context);

		if (rankingRowLayout == null) {
			return;
		}

		for (int i = 0; i < rankingRowLayout.getChildCount(); i++) {
			View ranking = rankingRowLayout.getChildAt(i);

			final String tag = (String) ranking.getTag();

			// Only the first child whose String tag equals nick is updated.
			if ((tag != null) && tag.equals(nick)) {
				final ImageView image = (ImageView) ranking.findViewById(R.id.image);

				if (image != null) {
					ViewGroup.LayoutParams params = image.getLayoutParams();

					double res;

					if (AppUtils.isLargeScreen(context)) {
						res = 1.2;
					} else if (AppUtils.isMediumScreen(context)) {
						res = 1.1;
					} else {
						res = 1.0;
					}

					// The image is 60 dp times a screen factor: a density of 2.0 on a large screen
					// gives 144 px. RankingRowBuilder uses the same sizing.
					params.height = (int) ((60 * metrics.density) * res);
					params.width = (int) ((60 * metrics.density) * res);

					image.setLayoutParams(params);

					// Uses the same toCacheKey form that ProfilePictureLoader stores images under.
					final Bitmap accountImage = getInstance().getFromCache(AppUtils.getPictureCacheKey(nick));

					if (accountImage != null) {
						image.setImageBitmap(accountImage);
					} else {
						image.setImageDrawable(DrawableCache.getInstance().getDrawable(context, DrawableCache.USER));
					}

					image.requestFocus();
				}

				break;
			}
		}
	}

	/**
	 * Removes the from cache.
	 *
	 * @param key the cache key
	 */
	public void removeFromCache(final String key) {
		bitmapLruCache.remove(key);
	}

	/**
	 * Puts the in cache.
	 *
	 * @param key the cache key
	 * @param bmp the bmp
	 */
	public void putInCache(final String key, final Bitmap bmp) {
		bitmapLruCache.put(key, bmp);
	}

	/**
	 * Save bitmap.
	 *
	 * @param context the context
	 * @param key the key
	 * @param bmp the bmp
	 * @return true, if successful
	 */
	public boolean saveBitmap(final Context context, final String key, final Bitmap bmp) {
		try {
			// The file name key + ".jpg" in app-private storage is the one ProfilePictureLoader
			// reads back.
			FileOutputStream fos = context.openFileOutput(key + JPG_EXTENSION, Context.MODE_PRIVATE);
			boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			// The memory cache gets the bitmap only when compress reports success.
			if (saved) {
				bitmapLruCache.put(key, bmp);
			}

			fos.close();

			if (!saved) {
				return false;
			}
		} catch (final Exception e) {
			return false;
		} catch (final OutOfMemoryError e) {
			return false;
		}

		return true;
	}

	/**
	 * Gets the from cache.
	 *
	 * @param key the key
	 * @return the from cache
	 */
	public Bitmap getFromCache(String key) {
		return bitmapLruCache.get(key);
	}
}
