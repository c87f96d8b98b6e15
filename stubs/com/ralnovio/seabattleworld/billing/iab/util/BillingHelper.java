/* Stand-in for the in-app billing helper (Google Play billing is not available here). It answers "not paid":
 * setup succeeds; the store lists the app's four products, each with its price; no product is owned; and a
 * purchase flow always ends cancelled (onPurchaseFinished with a failure).
 * Every listener is posted to the main thread, and the "operation in progress" mark is cleared before a
 * listener runs, so a listener may start the next query.
 * ownedSkus and paid are for tests alone: a test in this package may fill ownedSkus to make products owned, or
 * set paid so that a purchase flow completes and its product becomes owned; nothing outside the tests sets them. */
package com.ralnovio.seabattleworld.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {

	private static final String TAG = "BillingHelper";

	/** Products the user owns. Empty, unless a test in this package fills it. */
	static final Set<String> ownedSkus = new HashSet<String>();

	/** Whether a purchase flow is paid for (completes). False, unless a test in this package sets it. */
	static boolean paid;

	/** The store listing: product id, price. */
	private static final String[][] CATALOG = {
			{ "com.ralnovio.seabattleworld.android.hundredgames", "$0.99" },
			{ "com.ralnovio.seabattleworld.android.removedelay", "$0.99" },
			{ "com.ralnovio.seabattleworld.android.pairstats", "$0.99" },
			{ "com.ralnovio.seabattleworld.android.premium", "$2.99" } };

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupStarted;
	private boolean setupDone;
	private boolean disposed;
	private String asyncOperation;

	private PurchaseListener purchaseListener;
	private int purchaseRequestCode;
	private String purchaseSku;

	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final SetupFinishedListener listener) {
		if (disposed || setupStarted) {
			throw new IllegalStateException("Billing helper already set up or disposed.");
		}
		setupStarted = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				logDebug("Setup finished.");
				listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
			}
		});
	}

	/** Owned products, with the store listings of those products. */
	public void queryInventoryAsync(InventoryListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Owned products and, with querySkuDetails, the store listings of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final InventoryListener listener) {
		startAsync("queryInventory");
		final Set<String> owned = new HashSet<String>(ownedSkus);
		final List<String> asked = moreSkus == null ? Collections.<String>emptyList() : new ArrayList<String>(moreSkus);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				for (String sku : owned) {
					inventory.addPurchase(new Purchase(sku));
				}
				if (querySkuDetails) {
					for (String[] item : CATALOG) {
						if (owned.contains(item[0]) || asked.contains(item[0])) {
							inventory.addSkuDetails(item[0], new SkuDetails(item[1]));
						}
					}
				}
				endAsync();
				listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/**
	 * There is no store to pay in: the flow comes back through handleActivityResult as if the user had cancelled
	 * (posted), unless paid is set.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, final int requestCode,
			PurchaseListener listener) {
		startAsync("launchPurchaseFlow");
		purchaseListener = listener;
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		final int resultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, null);
			}
		});
	}

	/** Ends a purchase flow started with this request code; false for any other result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		String sku = purchaseSku;
		purchaseListener = null;
		purchaseSku = null;
		endAsync();
		if (resultCode == Activity.RESULT_OK && paid) {
			logDebug("Purchase finished: " + sku);
			ownedSkus.add(sku);
			listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase successful."), new Purchase(sku));
		} else {
			logDebug("Purchase cancelled: " + sku);
			listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "Purchase cancelled."), null);
		}
		return true;
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
		asyncOperation = null;
		purchaseListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}

	private void startAsync(String operation) {
		if (!setupDone || disposed) {
			throw new IllegalStateException("Billing helper not set up; cannot " + operation + ".");
		}
		if (asyncOperation != null) {
			throw new IllegalStateException("Cannot " + operation + " while " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	private void endAsync() {
		asyncOperation = null;
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
