/*
 * Shows one in-app product, whose SKU arrives as a string extra under purchaseItemKey, and lets
 * the user buy it. onCreate builds the views, reads the extras, shows a loading dialog and starts
 * billing setup. After setup succeeds, ownedInventoryListener checks whether the item is already
 * owned. If it is, the item is shown with restore clickable; if not, a second query fetches SKU
 * details, and inventoryListener shows the item with the buy button clickable. A buy click starts
 * the purchase flow, and onActivityResult forwards the result to the helper, which reports to
 * purchaseFinishedListener. That listener stores the flag and sends all four flags with the stored
 * credentials to the server.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.billing.iab.util.BillingHelper;
import com.ralnovio.seabattleworld.billing.iab.util.BillingResult;
import com.ralnovio.seabattleworld.billing.iab.util.Inventory;
import com.ralnovio.seabattleworld.billing.iab.util.Purchase;
import com.ralnovio.seabattleworld.billing.iab.util.SkuDetails;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends Activity {

    /**
     * Extras key for the SKU of the product on screen. Every listener and the click handler read
     * it from extras, so the launching intent must carry it.
     */
    public static final String purchaseItemKey = "purchaseitem";

    // Request code for the purchase flow
    static final int purchaseRequestCode = 10001;

    private RelativeLayout rootLayout;
    private BackButton backButton;

    private Button upgradeButton;
    private Button restoreButton;

    private TextView descriptionView;
    private TextView priceView;
    private TextView titleView;
    private TextView restoreInfoView;
    private ImageView purchaseImageView;

    private LinearLayout upperLayout;
    private Handler handler;

    /**
     * Created only when extras exist. Each inventory listener dismisses it once its path
     * completes; the early returns for failure or a finishing activity leave it showing.
     */
    private ProgressDialog loadingDialog;

    /**
     * Intent extras read in onCreate. When they are null, onCreate returns before the dialog and
     * billingHelper exist.
     */
    private Bundle extras;

    /**
     * Built in onCreate after the extras check, then disposed and nulled in onDestroy.
     */
    BillingHelper billingHelper;

    /**
     * Receives the first inventory query, issued from the setup callback in onCreate. It either
     * shows an owned item or chains a detail query to inventoryListener.
     */
    BillingHelper.InventoryListener ownedInventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, final Inventory inventory) {
            // Billing callbacks are asynchronous and can arrive after the user left, so view work
            // is skipped once finishing.
            if (UpgradeActivity.this.isFinishing()) {
                return;
            }

            // Returns before loadingDialog.dismiss(), so the dialog stays up on this path and on
            // the early returns below.
            if (result == null || result.isFailure()) {
                return;
            }

            if (extras == null) {
                return;
            }

            if (inventory == null) {
                return;
            }

            // Owned path: the item was already bought. restoreButton is made clickable below,
            // while upgradeButton is shown but keeps the unclickable state from initViews.
            if (inventory.hasPurchase(extras.getString(purchaseItemKey))) {

                final SkuDetails currentSkuDetails = inventory.getSkuDetails(extras.getString(purchaseItemKey));
                // Without details there is no price or item to show, so the screen closes.
                if (currentSkuDetails == null) {
                    finish();
                    return;
                }

                priceView.setText(currentSkuDetails.getPrice());
                // The SKU is compared case-insensitively against four known products. Any other
                // SKU keeps the layout's default image, title and description, and only the price
                // is filled in.
                if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.hundredgames")) {
                    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_unlock100"));
                    descriptionView.setText(getString(R.string.hundredgames_descr));
                    titleView.setText(getString(R.string.hundredgames));
                } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.pairstats")) {
                    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_pairstatistics"));
                    descriptionView.setText(getString(R.string.pair_statistics_descr));
                    titleView.setText(getString(R.string.pair_statistics));

                } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.removedelay")) {
                    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_removedelay"));
                    descriptionView.setText(getString(R.string.remove_delay_descr));
                    titleView.setText(getString(R.string.remove_delay));
                } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.premium")) {
                    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_premium"));
                    descriptionView.setText(getString(R.string.premium_descr));
                    titleView.setText(getString(R.string.premium));
                }

                DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(UpgradeActivity.this);

                ViewGroup.LayoutParams imageLp = purchaseImageView.getLayoutParams();

                // The icon side is 60 dp times scale. For example, density 2.0 on a tablet gives
                // 2.0 × 60 × 1.2 = 144 px, and a plain phone keeps scale 1, giving 120 px. This
                // replaces the larger size set in initViews.
                double scale = 1;
                if (AppUtils.isTablet(getBaseContext())) {
                    scale = 1.2;
                } else if (AppUtils.isSevenInchDisplay(getApplicationContext())) {
                    scale = 1.1;
                }
                imageLp.height = (int) (metrics.density * 60.0f * scale);
                imageLp.width = (int) (metrics.density * 60.0f * scale);

                purchaseImageView.setLayoutParams(imageLp);

                // Only the owned path makes restore clickable; inventoryListener sets it
                // unclickable.
                restoreButton.setClickable(true);

                restoreButton.setVisibility(View.VISIBLE);
                restoreInfoView.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);

                titleView.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
                purchaseImageView.setVisibility(View.VISIBLE);
                // Dismissed only after all views are visible, so the user never sees a half-filled
                // screen.
                loadingDialog.dismiss();
            } else {
                // Query the item's details, then show it for purchase
                List<String> extraInfosList = new ArrayList<String>();
                // Passing true asks for SKU details, limited to this one SKU. inventoryListener
                // handles the answer, and the loading dialog stays until it arrives.
                extraInfosList.add(extras.getString(purchaseItemKey));
                billingHelper.queryInventoryAsync(true, extraInfosList, inventoryListener);
            }

        }
    };

    /**
     * Receives the detail query for an item not yet owned. It makes upgrade clickable and restore
     * unclickable, the reverse of the owned path.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, final Inventory inventory) {
            if (UpgradeActivity.this.isFinishing()) {
                return;
            }

            if (result == null || result.isFailure()) {
                return;
            }

            // A null inventory or missing details leave every view hidden, but the dialog is still
            // dismissed at the end.
            if (inventory != null) {
                final SkuDetails currentSkuDetails = inventory.getSkuDetails(UpgradeActivity.this.extras.getString(UpgradeActivity.purchaseItemKey));
                if (currentSkuDetails != null) {
                    upgradeButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                    purchaseImageView.setVisibility(View.VISIBLE);

                    upgradeButton.setVisibility(View.VISIBLE);
                    upgradeButton.setClickable(true);

                    restoreButton.setClickable(false);
                    restoreButton.setVisibility(View.VISIBLE);
                    restoreInfoView.setVisibility(View.VISIBLE);

                    priceView.setText(currentSkuDetails.getPrice());
                    if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.hundredgames")) {
                        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_unlock100"));
                        descriptionView.setText(getString(R.string.hundredgames_descr));
                        titleView.setText(getString(R.string.hundredgames));
                    } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.pairstats")) {
                        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_pairstatistics"));
                        // The pair statistics description appends a sentence formatted with the
                        // stored "stats_start_date" preference, which falls back to a fixed
                        // default when the key is unset.
                        descriptionView.setText(getString(R.string.pair_statistics_descr) + getString(R.string.stats_have_been_collected_since,
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("stats_start_date", "2014")));
                        titleView.setText(getString(R.string.pair_statistics));

                    } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.removedelay")) {
                        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_removedelay"));
                        descriptionView.setText(getString(R.string.remove_delay_descr));
                        titleView.setText(getString(R.string.remove_delay));
                    } else if (extras.getString(purchaseItemKey).equalsIgnoreCase("com.ralnovio.seabattleworld.android.premium")) {
                        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getBaseContext(), "store_icons_premium"));
                        descriptionView.setText(getString(R.string.premium_descr));
                        titleView.setText(getString(R.string.premium));
                    }

                    DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(UpgradeActivity.this);

                    ViewGroup.LayoutParams imageLp = purchaseImageView.getLayoutParams();

                    double scale = 1;
                    if (AppUtils.isTablet(getBaseContext())) {
                        scale = 1.2;
                    } else if (AppUtils.isSevenInchDisplay(getApplicationContext())) {
                        scale = 1.1;
                    }
                    imageLp.height = (int) (metrics.density * 60.0f * scale);
                    imageLp.width = (int) (metrics.density * 60.0f * scale);

                    purchaseImageView.setLayoutParams(imageLp);
                }
            }
            // Runs whether or not details were found; only the failure and finishing returns above
            // skip it.
            loadingDialog.dismiss();

        }
    };

    /**
     * Called by billingHelper after handleActivityResult processes a result with
     * purchaseRequestCode.
     */
    BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (UpgradeActivity.this.isFinishing()) {
                return;
            }

            // On failure or a null purchase, upgradeButton keeps the disabled state set in
            // PurchaseClickListener.
            if (result == null || result.isFailure()) {
                return;
            }

            if (purchase == null) {
                return;
            }

            // Only a purchase of the displayed SKU is recorded. A different SKU re-enables the
            // button so the user can try again.
            if (purchase.getSku().equals(UpgradeActivity.this.extras.getString(UpgradeActivity.purchaseItemKey))) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor e = prefs.edit();
                // The four values start from the stored booleans so the server receives the full
                // set, not just the new item. For example, with removedelay already stored and
                // premium just bought, it sends removeDelay 1, pairStats 0, hundredGames 0 and
                // premium 1.
                int removeDelayInt = prefs.getBoolean("removedelay", false) ? 1 : 0;
                int splittedRicerInt = prefs.getBoolean("premiumApp", false) ? 1 : 0;
                int hundredGamesInt = prefs.getBoolean("hundredgames", false) ? 1 : 0;
                int pairStatsInt = prefs.getBoolean("pair_statistics", false) ? 1 : 0;
                if (purchase.getSku().equalsIgnoreCase("com.ralnovio.seabattleworld.android.hundredgames")) {
                    e.putBoolean("hundredgames", true);
                    hundredGamesInt = 1;
                } else if (purchase.getSku().equalsIgnoreCase("com.ralnovio.seabattleworld.android.pairstats")) {
                    e.putBoolean("pair_statistics", true);
                    pairStatsInt = 1;
                } else if (purchase.getSku().equalsIgnoreCase("com.ralnovio.seabattleworld.android.removedelay")) {
                    e.putBoolean("removedelay", true);
                    removeDelayInt = 1;
                } else if (purchase.getSku().equalsIgnoreCase("com.ralnovio.seabattleworld.android.premium")) {
                    e.putBoolean("premiumApp", true);
                    splittedRicerInt = 1;
                }


                // commit writes synchronously, so the local flag is stored before the server
                // request starts.
                e.commit();
                String email = PreferenceManager.getDefaultSharedPreferences(UpgradeActivity.this).getString("email", "");
                String password = PreferenceManager.getDefaultSharedPreferences(UpgradeActivity.this).getString("password", "");
                int fRemoveDelayInt = removeDelayInt;
                int fPairStatsInt = pairStatsInt;
                int fHundredGamesInt = hundredGamesInt;
                int fSplittedRicerInt = splittedRicerInt;
                // Sends the stored email and password (empty string when absent) with all four
                // flags as 0 or 1.
                ServerRequests2.upgradePurchases(UpgradeActivity.this,
                        email, password, fRemoveDelayInt,
                        fPairStatsInt, fHundredGamesInt, fSplittedRicerInt,
                        new ResponseListener() {

                            @Override
                            public void onFailure(String message) {

                                // The onFailure callback returns the SKU under "purchasedItem"
                                // with RESULT_OK and closes the screen. onResponse does nothing,
                                // so on that path the activity stays open.
                                Bundle b = new Bundle();
                                b.putString("purchasedItem", extras.getString(purchaseItemKey));

                                Intent intent = new Intent();
                                intent.putExtras(b);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onResponse(ServerException exception) {

                            }
                        });
            } else {
                upgradeButton.setEnabled(true);
            }
        }
    };

    /**
     * Closes the screen when the stored email or password is an empty string; missing keys default
     * to "" and so also close it.
     */
    private void checkCredentials() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") ||
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
            finish();
        }
    }

    /**
     * Initializes all views for this activity.
     */
    private void initViews() {
        // Runs first in onCreate, so every view field the billing listeners touch is assigned
        // before billing starts.
        setContentView(R.layout.upgrade);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = (BackButton) findViewById(R.id.backButton);

        upperLayout = (LinearLayout) findViewById(R.id.upperLayout);
        backButton.attach(this);
        restoreButton = (Button) findViewById(R.id.restore_purchase);
        // Both buttons start unclickable until an inventory listener decides which one applies.
        restoreButton.setClickable(false);

        upgradeButton = (Button) findViewById(R.id.upgrade_premium);
        upgradeButton.setOnClickListener(new PurchaseClickListener());
        upgradeButton.setClickable(false);


        priceView = (TextView) findViewById(R.id.premiumPrice);
        titleView = (TextView) findViewById(R.id.premiumTitle);

        descriptionView = (TextView) findViewById(R.id.premiumDescr);

        purchaseImageView = (ImageView) findViewById(R.id.purchaseImage);
        restoreInfoView = (TextView) findViewById(R.id.restore_info_tv);
        DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);

        ViewGroup.LayoutParams imageLp = purchaseImageView.getLayoutParams();

        // The initial icon scale is 1.4 on tablets, 1.3 on seven-inch displays and 1.2 otherwise.
        // For example, density 3.0 on a phone gives 3 × 60 × 1.2 = 216 px, and the listeners later
        // shrink it to their own scales.
        double scale = 1;
        if (AppUtils.isTablet(UpgradeActivity.this)) {
            scale = 1.4;
        } else if (AppUtils.isSevenInchDisplay(getApplicationContext())) {
            scale = 1.3;
        } else {
            scale = 1.2;
        }

        // Content takes 90% of the screen width and the buttons 91%. On a 1080 px screen that is
        // 972 px for content and 982 px for buttons (982.8 truncated by the int cast).
        MenuViewFactory.setViewWidth(upperLayout, (int) (metrics.widthPixels * 0.90));
        MenuViewFactory.setImageViewSize(purchaseImageView, (int) (metrics.density * 60.0f * scale), (int) (metrics.density * 60.0f * scale));

        MenuViewFactory.setTextViewWidth(restoreInfoView, (int) (metrics.widthPixels * 0.90));
        MenuViewFactory.setTextViewWidth(descriptionView, (int) (metrics.widthPixels * 0.90));

        MenuViewFactory.setButtonWidth(restoreButton, (int) (metrics.widthPixels * 0.91));
        MenuViewFactory.setButtonWidth(upgradeButton, (int) (metrics.widthPixels * 0.91));
    }

    /**
     * Starts the purchase flow for the SKU in extras, reporting to purchaseFinishedListener
     * through onActivityResult.
     */
    private final class PurchaseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            // Disabled first so a second tap cannot start another flow. Only a finished purchase
            // of a different SKU re-enables it.
            upgradeButton.setEnabled(false);
            try {
                billingHelper.launchPurchaseFlow(UpgradeActivity.this, extras.getString(UpgradeActivity.purchaseItemKey),
                        UpgradeActivity.purchaseRequestCode, purchaseFinishedListener);

            } catch (IllegalStateException ex) {
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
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

        // Without extras there is no SKU to show. The views stay hidden and billing is never set
        // up.
        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        handler = new Handler();
        // Billing setup is asynchronous. Its callback continues only if the activity is still
        // alive and setup succeeded; otherwise the loading dialog stays shown.
        billingHelper = new BillingHelper(this, AppConstants.LICENSE_PUBLIC_KEY);
        billingHelper.enableDebugLogging(AppConstants.debugEnabled);

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (UpgradeActivity.this.isFinishing()) {
                    return;
                }
                if (!result.isSuccess()) {
                    return;
                }

                try {
                    // The first query goes to ownedInventoryListener, which chains the detail
                    // query when the item is not owned.
                    billingHelper.queryInventoryAsync(ownedInventoryListener);
                } catch (IllegalStateException e) {
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog = null;
        if (backButton != null) {
            // Pairs with backButton.attach(this) in initViews.
            backButton.detach();
        }
        // Must run before rootLayout is nulled, since it walks the view tree from that root.
        AppUtils.unbindDrawables(rootLayout);
        if (billingHelper != null) {
            // Pairs with startSetup in onCreate; the null check covers the case where extras were
            // missing and no helper was built.
            billingHelper.dispose();
        }
        billingHelper = null;
        restoreInfoView = null;
        upgradeButton = null;
        restoreButton = null;
        priceView = null;
        descriptionView = null;
        titleView = null;
        backButton = null;
        rootLayout = null;
    }

    /**
     * Runs on every start, so the screen closes whenever the stored email or password is empty,
     * including when they are cleared while it is in the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing()) {
            checkCredentials();
        }
    }
}
