/*
 * Runs the in-app store screen, which lists four purchasable upgrades and mirrors what the user
 * owns into default shared preferences. onCreate shows a loading dialog and starts billing setup.
 * When setup succeeds, inventoryListener fires a second query for the four product ids, and
 * purchaseListener uses its result to rebuild one row per product and write the ownership flags.
 * Tapping an unowned row starts the UPGRADE activity for a result, and onActivityResult thanks the
 * user and closes the store. The restore button sends the locally stored flags, along with the
 * saved email and password, to the server.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.billing.iab.util.BillingHelper;
import com.ralnovio.seabattleworld.billing.iab.util.BillingResult;
import com.ralnovio.seabattleworld.billing.iab.util.Inventory;
import com.ralnovio.seabattleworld.billing.iab.util.SkuDetails;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;

import java.util.ArrayList;
import java.util.List;

public class MainStoreActivity extends Activity {

	private static final String TAG = "MainStoreActivity";
	BillingHelper billingHelper;
	private Handler mainHandler;
	private Handler uiHandler;
	private BackButton backButton;
	private ProgressDialog progressDialog;
	private LinearLayout inappsLayout;
	private RelativeLayout mainLayout;
	private Button restoreButton;

	/**
	 * Closes the store when either the saved email or the saved password is missing, because a
	 * missing key reads as the empty default and fails the same check.
	 */
	private void requireCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") || PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals(""))
			finish();
	}

	private void initViews() {
		setContentView(R.layout.main_store);

		mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		inappsLayout = (LinearLayout) findViewById(R.id.inapps);
		restoreButton = (Button) findViewById(R.id.restoreButton);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
	}


	/**
	 * Request code shared by all four purchase rows, so onActivityResult cannot tell which product
	 * was bought and treats any successful result the same way.
	 */
	private int purchaseRequestCode = 100;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first look at every result, and the superclass only sees
		// results the helper does not claim. The thank-you check below runs either way.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Only a RESULT_OK from a purchase launch (code 100) shows the message and closes the
		// store. A cancelled purchase leaves the store open.
		if (requestCode == purchaseRequestCode && resultCode == RESULT_OK) {
			AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), "Thank you for purchasing!\nEnjoy the game!");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		// Restore stays disabled until purchaseListener has filled in the product rows and written
		// the ownership flags that restore sends.
		restoreButton.setEnabled(false);
		mainHandler = new Handler(Looper.getMainLooper());
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		// The dialog is dismissed only in purchaseListener, after a successful detail query. If
		// setup fails, it stays on screen.
		progressDialog.show();
		billingHelper = new BillingHelper(this, AppConstants.LICENSE_PUBLIC_KEY);
		billingHelper.enableDebugLogging(AppConstants.debugEnabled);

		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				// Setup can finish after the user has left, so the callback does nothing once the
				// activity is finishing.
				if(isFinishing())
					return;
				if (!result.isSuccess()) {
					Log.d(TAG, result.getMessage() + "");
					return;
				}
				Log.d(TAG, result.getMessage() + "");
				try {
					billingHelper.queryInventoryAsync(inventoryListener);
				} catch (IllegalStateException illegalState) {

				}
			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled on every tap, which blocks repeated uploads. Nothing in this class
				// re-enables it until purchaseListener runs again.
				restoreButton.setEnabled(false);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext());

				// Each stored boolean becomes 1 or 0 for the request. For example, owning only
				// "premiumApp" sends removeDelay 0, pairStats 0, hundredGames 0 and premium 1.
				int hundredGames = (pref.getBoolean("hundredgames", false) ? 1 : 0);
				int removeDelay = (pref.getBoolean("removedelay", false) ? 1 : 0);
				int pairStats = (pref.getBoolean("pair_statistics", false) ? 1 : 0);
				int premium = (pref.getBoolean("premiumApp", false) ? 1 : 0);

				ServerRequests2.upgradePurchases(MainStoreActivity.this, PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("password", ""), removeDelay, pairStats, hundredGames, premium, new ResponseListener() {

					// The response callback is empty, so the "restored" dialog is shown only from
					// onFailure.
					@Override
					public void onResponse(ServerException ex) {
					}

					@Override
					public void onFailure(String message) {
						AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), getString(R.string.restored));
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.detach();
		// Clearing the shared drawable cache and unbinding the layout's drawables lets the store's
		// images be freed once the screen is gone.
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(mainLayout);
		backButton = null;
		restoreButton = null;
		// Removing the rows before dropping the reference detaches the product views and their
		// click listeners from the layout.
		if (inappsLayout != null)
			inappsLayout.removeAllViews();
		inappsLayout = null;
		mainLayout = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A store that is already closing skips the credential check, so finish is not requested
		// twice.
		if (!isFinishing()) {
			requireCredentials();
		}
	}

	/**
	 * Second-stage callback. It rebuilds the product rows from scratch and, for each product,
	 * stores a purchased flag under an "android_" key and a generic flag read elsewhere (by the
	 * restore button, for example).
	 */
	BillingHelper.InventoryListener purchaseListener = new BillingHelper.InventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			if(isFinishing())
				return;
			// On a null or failed result nothing changes: the dialog stays and restore stays
			// disabled.
			if (result != null && !result.isFailure()) {
				// Clearing first keeps a repeated query from stacking duplicate rows.
				inappsLayout.removeAllViews();
				if (inv != null) {

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext());
					SharedPreferences.Editor edit = pref.edit();

					SkuDetails removeDelay = inv.getSkuDetails("com.ralnovio.seabattleworld.android.removedelay");
					if (removeDelay != null) {

						// The "android_" flag is only ever set true here, never cleared. It is
						// committed at once, so the getBoolean reads for the row's owned state and
						// the generic flag below already see it.
						if (inv.hasPurchase("com.ralnovio.seabattleworld.android.removedelay")) {
							edit.putBoolean("android_removedelay", true);
							edit.commit();
						}

						// Icon size is 60 dp in pixels, and the next argument is the density
						// truncated to an int. At density 2.0 these are 120 and 2. At density 1.5
						// they are 90 and 1.
						View itemView = MenuViewFactory.createInAppView(getBaseContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), "store_icons_removedelay", (int) (MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density * 60.0f), (int) MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density, 
								getString(R.string.remove_delay), getString(R.string.remove_delay_descr), removeDelay.getPrice(), pref.getBoolean("android_removedelay", false), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Ownership is read again at click time rather than
										// captured when the row is built, so a flag written after
										// the rows were drawn is honoured.
										if (!PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_removedelay", false)) {
											Intent wanabutton = new Intent("com.ralnovio.seabattleworld.activity.UPGRADE");
											wanabutton.putExtra("purchaseitem", "com.ralnovio.seabattleworld.android.removedelay");
											startActivityForResult(wanabutton, purchaseRequestCode);
										} else {
											AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
						inappsLayout.addView(itemView);


						// The generic "removedelay" flag copies the committed "android_" flag. If
						// the store returns no details for the product, it is forced to false,
						// even when the "android_" flag is still true.
						edit.putBoolean("removedelay", PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_removedelay", false));
					} else {
						edit.putBoolean("removedelay", false);
					}
					SkuDetails pairStats = inv.getSkuDetails("com.ralnovio.seabattleworld.android.pairstats");
					if (pairStats != null) {

						// Same pattern as the first product: commit the "android_" flag first so
						// the reads below see it.
						if (inv.hasPurchase("com.ralnovio.seabattleworld.android.pairstats")) {
							edit.putBoolean("android_pairstats", true);
							edit.commit();
						}

						View itemView = MenuViewFactory.createInAppView(getBaseContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), "store_icons_pairstatistics", (int) (MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density * 60.0f), (int) MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density, 
								getString(R.string.pair_statistics), getString(R.string.pair_statistics_descr), pairStats.getPrice(), pref.getBoolean("android_pairstats", false), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_pairstats", false)) {
											Intent wanabutton = new Intent("com.ralnovio.seabattleworld.activity.UPGRADE");
											wanabutton.putExtra("purchaseitem", "com.ralnovio.seabattleworld.android.pairstats");
											startActivityForResult(wanabutton, purchaseRequestCode);
										} else {
											AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
						inappsLayout.addView(itemView);


						// Mirrors into "pair_statistics", the key the restore button sends as
						// pairStats.
						edit.putBoolean("pair_statistics", PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_pairstats", false));
					} else {
						edit.putBoolean("pair_statistics", false);
					}
					SkuDetails gamesUnlock = inv.getSkuDetails("com.ralnovio.seabattleworld.android.hundredgames");
					if (gamesUnlock != null) {

						// Commits the flag before the row is built so the row can show the product
						// as owned.
						if (inv.hasPurchase("com.ralnovio.seabattleworld.android.hundredgames")) {
							edit.putBoolean("android_hundredgames", true);
							edit.commit();
						}

						View itemView = MenuViewFactory.createInAppView(getBaseContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), "store_icons_unlock100", (int) (MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density * 60.0f), (int) MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density, 
								getString(R.string.hundredgames), getString(R.string.hundredgames_descr), gamesUnlock.getPrice(), pref.getBoolean("android_hundredgames", false), new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (!PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_hundredgames", false)) {
											Intent wanabutton = new Intent("com.ralnovio.seabattleworld.activity.UPGRADE");
											wanabutton.putExtra("purchaseitem", "com.ralnovio.seabattleworld.android.hundredgames");
											startActivityForResult(wanabutton, purchaseRequestCode);
										} else {
											AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
						inappsLayout.addView(itemView);


						// Mirrors into "hundredgames". It is false when no details came back for
						// this product.
						edit.putBoolean("hundredgames", PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_hundredgames", false));
					} else {
						edit.putBoolean("hundredgames", false);
					}
					
					SkuDetails premium = inv.getSkuDetails("com.ralnovio.seabattleworld.android.premium");
					if (premium != null) {

						// Premium follows the same steps as the other three products.
						if (inv.hasPurchase("com.ralnovio.seabattleworld.android.premium")) {
							edit.putBoolean("android_premium", true);
							edit.commit();
						}

						// Premium is always the last row added, so it alone uses the BOTTOM
						// position. The other three use MIDDLE, whichever of them are present.
						View itemView = MenuViewFactory.createInAppView(getBaseContext(), MenuViewFactory.MenuPosition.BOTTOM, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), "store_icons_premium", (int) (MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density * 60.0f), (int) MenuViewFactory.getDisplayMetrics(MainStoreActivity.this).density, 
								getString(R.string.premium), getString(R.string.premium_descr), premium.getPrice(), pref.getBoolean("android_premium", false), new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (!PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_premium", false)) {
											Intent wanabutton = new Intent("com.ralnovio.seabattleworld.activity.UPGRADE");
											wanabutton.putExtra("purchaseitem", "com.ralnovio.seabattleworld.android.premium");
											startActivityForResult(wanabutton, purchaseRequestCode);
										} else {
											AppUtils.showMessageDialog(MainStoreActivity.this, getString(R.string.sea_battle_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
						inappsLayout.addView(itemView);


						// Mirrors into "premiumApp", the key restore sends as premium.
						edit.putBoolean("premiumApp", PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this.getBaseContext()).getBoolean("android_premium", false));
					} else {
						edit.putBoolean("premiumApp", false);
					}

					inappsLayout.requestLayout();
					// This commit persists the four generic flags. The earlier commits only happen
					// when a purchase is found.
					edit.commit();
				}
				// Reached after any non-failing result, even a null inventory. In that case the
				// rows stay empty and the flags are not touched.
				restoreButton.setEnabled(true);
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * First-stage callback for the plain inventory query started after setup. It does not read
	 * this inventory itself, only uses success as the signal to ask for details.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if(isFinishing())
				return;
			// A null inventory is treated as a failure here, so the detail query never starts and
			// the loading dialog stays up.
			if (result != null && !result.isFailure() && inventory != null) {
				List<String> moreListItems = new ArrayList<String>();
				moreListItems.add("com.ralnovio.seabattleworld.android.hundredgames");
				moreListItems.add("com.ralnovio.seabattleworld.android.removedelay");
				moreListItems.add("com.ralnovio.seabattleworld.android.pairstats");
				moreListItems.add("com.ralnovio.seabattleworld.android.premium");
				// Passing true with the four product ids asks for details on those ids, which
				// purchaseListener reads through getSkuDetails. Row order comes from
				// purchaseListener, not from this list.
				billingHelper.queryInventoryAsync(true, moreListItems, purchaseListener);
			}
		}
	};
}
