/*
 * Builds the row views of the app's menus and lists, and gives helpers that resize or reposition
 * existing views. Each create method follows the same path: it inflates a layout with no parent
 * and picks the background drawable for the row's MenuPosition. It then loads icons by name from
 * the shared DrawableCache, scales image sizes by a factor taken from AppUtils' screen-size
 * checks, fills in the texts and attaches the click listener to the whole row. The sizing helpers
 * cast a view's LayoutParams to either LinearLayout or RelativeLayout params, so they only work on
 * views whose parent is that layout type; any other parent causes a ClassCastException.
 */
package com.ralnovio.seabattleworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;

public class MenuViewFactory {

	/**
	 * Where a row sits in its group decides its background: top-rounded, bottom-rounded, a plain
	 * gradient for middle rows, or fully rounded for a lone row.
	 */
	public enum MenuPosition {
		TOP, BOTTOM, MIDDLE, SINGLE
	}

	/**
	 * Fills a new DisplayMetrics from the activity's default display, giving the screen size and
	 * density.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
	    act.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    return dm;
	}
	
	/**
	 * isNew equal to 1 shows the star badge; any other value leaves it as the layout defines it.
	 * The link argument is not read here, so the listener must carry any navigation.
	 */
	public static View createMoreGamesView(Context context, MenuPosition pos, LayoutInflater lif, Bitmap b, int itemSize, int minScale, String title, String desc, String link, int isNew, View.OnClickListener l) {
		
		double multiplier;
		
		// Large screens scale images by 1.2 and medium screens by 1.1. Large is tested first, so
		// it wins if both checks are true.
		if (AppUtils.isLargeScreen(context)) {
			multiplier = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			multiplier = 1.1;
		} else {
			multiplier = 1;
		}
		
		// With a null root, the inflated view is not attached; the caller must add it to a
		// container.
		View v = lif.inflate(R.layout.moregameslayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		// A pos matching none of these branches, such as null, keeps the background from the
		// layout file.
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_rounded);
		}
		
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		
		if (b != null) {
			iv.setImageBitmap(b);
		} else {
			// Without a bitmap, the generic "world" drawable is shown in its place.
			iv.setImageDrawable(DrawableCache.getInstance().
					getDrawable(context, "world"));
		}
		
		if (isNew == 1) {
			ImageView starIV = (ImageView) v.findViewById(R.id.newstar);
			starIV.setVisibility(View.VISIBLE);
			starIV.setImageDrawable(DrawableCache.getInstance().
					getDrawable(context, "newstar"));
			
			ViewGroup.LayoutParams layoutParams = starIV.getLayoutParams();
			// The badge size is based on minScale rather than itemSize. For example, minScale 2 on
			// a medium screen gives (int)(2*40*1.1) = 88 pixels.
			int newSize = (int) (minScale * 40 * multiplier);
			layoutParams.height = newSize;
			layoutParams.width = newSize;
			starIV.setLayoutParams(layoutParams);
			starIV.requestLayout();
		}
		
		ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
		// For example, itemSize 50 on a large screen gives (int)(50*1.2) = 60; the int cast
		// truncates any fraction.
		int newSize = (int) (itemSize * multiplier);
		layoutParams.height = newSize;
		layoutParams.width = newSize;
		iv.setLayoutParams(layoutParams);
		iv.requestLayout();
		
		TextView tw = (TextView) v.findViewById(R.id.gameTitle);
		TextView twDesc = (TextView) v.findViewById(R.id.gameDesc);
		
		ImageView ima = (ImageView) v.findViewById(R.id.gameLink);
		ima.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, "table_more_arrow"));
		
		// The arrow's parent must be a RelativeLayout because setRelativeImageViewSize casts to
		// its params.
		int magSize = (int) (30 * minScale * multiplier);
		setRelativeImageViewSize(ima, magSize, magSize);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		// The description is parsed as HTML, so markup in desc is rendered rather than shown
		// literally.
		twDesc.setText(Html.fromHtml(desc));
		
		return v;
		
	}
	
	/**
	 * Unlike createMoreGamesView, the image size comes from minScale and not itemSize. The link
	 * argument is displayed as the price text.
	 */
	public static View createInAppView(Context context, MenuPosition pos, LayoutInflater lif, String image, int itemSize, int minScale, String title, String desc, String link, boolean checked, View.OnClickListener l) {
		
		View v = lif.inflate(R.layout.inapplayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_gradient_rounded);
		}
		
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		iv.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, image));
		
		iv.getLayoutParams();
		
		double multiplier = 1;
		
		if (AppUtils.isLargeScreen(context)) {
			multiplier = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			multiplier = 1.1;
		}
		
		// For example, minScale 2 on a large screen gives (int)(2*72) = 144 pixels.
		int imSize = (int) (minScale * (multiplier * 60));
		setRelativeImageViewSize(iv, imSize, imSize);
		
		TextView tw = (TextView) v.findViewById(R.id.purchaseTitle);
		TextView twDesc = (TextView) v.findViewById(R.id.purchaseDesc);
		TextView twPrice = (TextView) v.findViewById(R.id.purchasePrize);
		
		ImageView imLink = (ImageView) v.findViewById(R.id.purchaseLink);
		
		ImageView check = (ImageView) v.findViewById(R.id.purchaseChecked);
		// checked picks the "check" icon, otherwise the "check_square" icon.
		check.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, checked ? "check" : "check_square"));
		
		int chSize = (int) (minScale * 40 * 1);
		// This uses the LinearLayout helper, so the check icon's parent must be a LinearLayout,
		// while the arrow below must sit in a RelativeLayout.
		setImageViewSize(check, chSize, chSize);
		
		imLink.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, "table_more_arrow"));
		
		int magSize = (int) (minScale * 20 * 1);
		setRelativeImageViewSize(imLink, magSize, magSize);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		twDesc.setText(Html.fromHtml(desc));
		twPrice.setText(link);
		
		return v;
		
	}
	
	/**
	 * The image is scaled only for large screens (factor 1.2); medium screens keep itemSize
	 * unchanged. The float multiplier argument is not read by this method.
	 */
	public static View createMenuItemView(Context context, MenuPosition pos, LayoutInflater lif, String image, int itemSize, String title, float multiplier, View.OnClickListener l) {
		
		View v = lif.inflate(R.layout.menulayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_gradient_rounded);
		}
		
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		iv.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, image));
		
		ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
		
		double animM = 1;
		
		if (AppUtils.isLargeScreen(context)) {
			animM = 1.2;
		}
		
		// For example, itemSize 48 on a large screen gives (int)57.6 = 57.
		int newSize = (int) (itemSize * animM);
		layoutParams.height = newSize;
		layoutParams.width = newSize;
		iv.setLayoutParams(layoutParams);
		iv.requestLayout();
		
		TextView tw = (TextView) v.findViewById(R.id.title);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		
		return v;
		
	}
	
	/**
	 * Uses the same layout and sizing as createMenuItemView, but a lone row gets the non-gradient
	 * rounded background.
	 */
	public static View createMenuView(Context context, MenuPosition pos, LayoutInflater lif, String image, int itemSize, String title, View.OnClickListener l) {
		
		View v = lif.inflate(R.layout.menulayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_rounded);
		}
		
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		iv.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, image));
		
		ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
		
		double animM = 1;
		
		if (AppUtils.isLargeScreen(context)) {
			animM = 1.2;
		}
		
		int newSize = (int) (itemSize * animM);
		layoutParams.height = newSize;
		layoutParams.width = newSize;
		iv.setLayoutParams(layoutParams);
		iv.requestLayout();
		
		TextView tw = (TextView) v.findViewById(R.id.title);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		
		return v;
		
	}
	
	/**
	 * The icon goes into the trophy image view and is scaled for both large and medium screens.
	 * desc is set as plain text, not parsed as HTML.
	 */
	public static View createRankingView(Context context, MenuPosition pos, LayoutInflater lif, String image, int itemSize, String title, String desc, View.OnClickListener l) {
		
		View v = lif.inflate(R.layout.rankingmenulayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_gradient_rounded);
		}
		
		ImageView iv = (ImageView) v.findViewById(R.id.trophyImage);
		iv.setImageDrawable(DrawableCache.getInstance().
				getDrawable(context, image));
		
		double animM = 1;
		
		if (AppUtils.isLargeScreen(context)) {
			animM = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			animM = 1.1;
		}
		
		ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
		int newSize = (int) (itemSize * animM);
		layoutParams.height = newSize;
		layoutParams.width = newSize;
		iv.setLayoutParams(layoutParams);
		iv.requestLayout();
		
		TextView tw = (TextView) v.findViewById(R.id.rankingTitle);
		TextView twDesc = (TextView) v.findViewById(R.id.rankingDesc);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		twDesc.setText(desc);
		
		return v;
		
	}
	
	/**
	 * Text-only ranking row; with no image to size, the screen factor computed here does not
	 * affect the result.
	 */
	public static View createRankingNoImageView(Context context, MenuPosition pos, LayoutInflater lif, String title, String desc, View.OnClickListener l) {
		
		View v = lif.inflate(R.layout.rankingmenu_noimagelayout, null);
		
		RelativeLayout rw = (RelativeLayout) v.findViewById(R.id.background);
		
		if (pos == MenuPosition.TOP) {
			rw.setBackgroundResource(R.drawable.top_rounded);
		} else if (pos == MenuPosition.BOTTOM) {
			rw.setBackgroundResource(R.drawable.bottom_rounded);
		} else if (pos == MenuPosition.MIDDLE) {
			rw.setBackgroundResource(R.drawable.backgound_gradient_color);
		} else if (pos == MenuPosition.SINGLE) {
			rw.setBackgroundResource(R.drawable.hole_gradient_rounded);
		}
		
		double animM = 1;
		
		if (AppUtils.isLargeScreen(context)) {
			animM = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			animM = 1.1;
		}
		
		TextView tw = (TextView) v.findViewById(R.id.rankingTitle);
		TextView twDesc = (TextView) v.findViewById(R.id.rankingDesc);
		
		v.setOnClickListener(l);
		
		tw.setText(title);
		twDesc.setText(desc);
		
		return v;
		
	}

	/**
	 * Positions the view through its left and top margins, so its parent must be a RelativeLayout.
	 * Values are truncated, so x = 10.9 becomes 10.
	 */
	public static void setLayoutBounds(View v, double x, double y, double w, double h) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
		layoutParams.leftMargin = (int) x;
		layoutParams.topMargin = (int) y;
		layoutParams.width = (int) w;
		layoutParams.height = (int) h;
		v.setLayoutParams(layoutParams);
	    v.requestLayout();
	}

	/**
	 * Every value is multiplied by d before truncation. For example, w = 33 and d = 1.5 give
	 * (int)49.5 = 49.
	 */
	public static void setScaledLayoutBounds(View v, double x, double y, double w, double h, float d) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
		layoutParams.leftMargin = (int) (x * d);
		layoutParams.topMargin = (int) (y * d);
		layoutParams.width = (int) (w * d);
		layoutParams.height = (int) (h * d);
		v.setLayoutParams(layoutParams);
	    v.requestLayout();
	}

	// Set view's width to the given sizeToset
	public static void setViewWidth(View view,int sizeToSet) {
		// The view's parent must be a LinearLayout for this cast to succeed; only the width
		// changes, and the height is kept.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		params.width = sizeToSet;
		view.setLayoutParams(params);
		view.requestLayout();
	}
	// Set view's margins, width and height
	public static void setViewBounds(View view, int startx, int starty, int sizeToSetWidth, int sizeToSetHeight) {
		// Unlike setViewWidth, this requires a RelativeLayout parent, and all four values are
		// taken as exact pixels with no scaling.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		params.leftMargin = startx;
		params.topMargin = starty;
		params.width = sizeToSetWidth;
		params.height = sizeToSetHeight;
		view.setLayoutParams(params);
		view.requestLayout();
	}
	// Set view's width to the given sizeToset
	public static void setButtonWidth(Button b,int sizeToSet) {
		// The button must sit in a LinearLayout; setRelativeButtonWidth is the variant for
		// RelativeLayout parents.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)b.getLayoutParams();
		params.width = sizeToSet;
		b.setLayoutParams(params);
		b.requestLayout();
	}

	// Set view's width to the given sizeToset
	public static void setEditTextWidth(EditText t, int sizeToSet) {
		// The text field must sit in a RelativeLayout for this cast to succeed.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)t.getLayoutParams();
		params.width = sizeToSet;
		t.setLayoutParams(params);
		t.requestLayout();
	}
	// Set view's width to the given sizeToset
	public static void setImageButtonWidth(ImageButton b,int sizeToSet) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)b.getLayoutParams();
		params.width = sizeToSet;
		b.setLayoutParams(params);
		b.requestLayout();
	}

	// Set view's width and height
	public static void setImageButtonSize(ImageButton b,int w, int h) {
		// The button must sit in a LinearLayout; setRelativeImageButtonSize handles RelativeLayout
		// parents.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)b.getLayoutParams();
		params.width = w;
		params.height = h;
		b.setLayoutParams(params);
		b.requestLayout();
	}
	
	// Set view's width and height
	public static void setImageViewSize(ImageView b,int w, int h) {
		// Used for the check icon in createInAppView, so that icon must sit in a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)b.getLayoutParams();
		params.width = w;
		params.height = h;
		b.setLayoutParams(params);
		b.requestLayout();
	}

	// Set view's width to the given sizeToset
	public static void setTextViewWidth(TextView b,int sizeToSet) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)b.getLayoutParams();
		params.width = sizeToSet;
		b.setLayoutParams(params);
		b.requestLayout();
	}
	
	// Set view's width to the given sizeToset
		public static void setRelativeButtonWidth(Button b,int sizeToSet) {
			// The RelativeLayout counterpart of setButtonWidth; the button's height is left
			// unchanged.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)b.getLayoutParams();
			params.width = sizeToSet;
			b.setLayoutParams(params);
			b.requestLayout();
		}

		// Set view's width and height
		public static void setRelativeImageButtonSize(ImageButton b,int w, int h) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)b.getLayoutParams();
			params.width = w;
			params.height = h;
			b.setLayoutParams(params);
			b.requestLayout();
		}
		
		// Set view's width and height
		public static void setRelativeImageViewSize(ImageView b,int w, int h) {
			// Used by createMoreGamesView and createInAppView for images and arrows, which must
			// therefore sit in RelativeLayouts.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)b.getLayoutParams();
			params.width = w;
			params.height = h;
			b.setLayoutParams(params);
			b.requestLayout();
		}

		// Set view's width to the given sizeToset
		public static void setRelativeTextViewWidth(TextView b,int sizeToSet) {
			// The RelativeLayout counterpart of setTextViewWidth; only the width is replaced.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)b.getLayoutParams();
			params.width = sizeToSet;
			b.setLayoutParams(params);
			b.requestLayout();
		}

}
