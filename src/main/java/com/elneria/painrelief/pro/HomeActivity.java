/*
 * Runs the app's main tabbed screen. Four tab fragments share one frame, settings opens as a
 * dialog, and the shop, unlock, share, review and support screens open as separate activities. At
 * startup, onCreate writes preference defaults and one-time migrations, starts a Volley request
 * for a remote key/value config, and five seconds later draws tab badges from whatever config is
 * already stored. Purchase state is the purchasedPrefKey boolean in the activity's private
 * preferences. It is set from Play billing results, restored purchases and Amazon purchase
 * updates, and each success then calls refreshAfterUnlock. AppStrings.sessionCounter picks the
 * store: 1 uses the Amazon listener and 0 uses the bound Play billing service. The playback
 * service is bound in onStart, and getServicePlayer returns null until that binding connects.
 */
package com.elneria.painrelief.pro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import analytics.Analytics;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elneria.painrelief.pro.purchase.MySku;
import com.uservoice.uservoicesdk.d_2;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in by onCreate or by the two service connections. The fragment and tab fields
 * stay null until onCreate runs, so helpers such as resetTabIcons, showFragment and
 * refreshAfterUnlock assume onCreate has already run.
 */
public class HomeActivity extends FragmentActivity {

    ShareDialog shareDialog;
    ImageView listenTab;
    ImageView settingsTab;
    ImageView instructionsTab;
    ImageView interactTab;
    ImageView moreTab;
    ImageView shopTab;
    Typeface typefaceLight;
    Typeface typefaceMedium;
    Typeface typefaceRoman;
    Typeface typefaceLightCondensed;
    Typeface typefaceBold;
    Typeface typefaceThin;
    /**
     * Added to the frame in onCreate and also passed to the playback service as its player
     * controller once playerConnection connects. Because of that, its loadState call waits for the
     * service.
     */
    public AppState listenFragment;
    /**
     * Shown as a dialog from the settings tab rather than swapped in by showFragment. Its
     * presenter may be null when the dialog has not been shown.
     */
    public SettingsDialog settingsFragment;
    /**
     * Null until showMoreBadge creates it. hideMoreBadge checks for null, so hiding before the
     * delayed badge runnable fires does nothing.
     */
    ImageView moreBadge;
    ImageView shopBadge;
    /**
     * Non-null only while billingConnection is connected. It goes back to null on disconnect, and
     * restorePurchases uses that null to decide whether it must bind before querying.
     */
    IInAppBillingService billingService;
    private InstructionsFragment instructionsFragment;
    private InteractFragment interactFragment;
    private MoreFragment moreFragment;
    /**
     * Lets onActivityResult tell results from UnlockActivity apart from
     * AppConstants.purchaseRequestCode results.
     */
    private int unlockRequestCode = 123;
    /**
     * Set when a restore is asked for before the billing service is bound. billingConnection then
     * reschedules the restore, and handleRestoreResult clears the flag.
     */
    private boolean restorePending;
    /**
     * These three codes are RestorePurchasesTask's own results. notFoundResultCode is 3, but a
     * billing RESPONSE_CODE of 3 is translated to unavailableResultCode (2), so the two threes
     * mean different things.
     */
    private int purchasedResultCode = 100;
    private int unavailableResultCode = 2;
    private int notFoundResultCode = 3;
    /**
     * Set only in playerConnection.onServiceConnected. Callers go through getServicePlayer and
     * check it for null.
     */
    private ServicePlayer servicePlayer;

    /**
     * Acts on the data URI of the current intent. It is called from onCreate and from onNewIntent,
     * so a link works whether or not the activity already exists. Every action is posted two
     * seconds later on a Handler tied to the main thread, so the runnables touch the UI from the
     * right thread.
     */
    private void handleDeepLink() {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // onNewIntent calls setIntent before this runs, so getIntent returns the newest link and
        // not the one that first launched the activity.
        Uri uri = this.getIntent().getData();

        final Handler handler = new Handler();

        if (uri != null) {

            String scheme = uri.toString();

            // Only URIs whose full string begins with "sca" followed by AppStrings.adPlacementId
            // are handled. Any other URI, including an app launch with no data, falls through and
            // does nothing.
            String headerCheckString = "sca" + AppStrings.adPlacementId;
            boolean match = scheme.startsWith(headerCheckString);

            if (match) {

                // Buy links are ignored for users already marked as purchased. The shop and
                // support links below are still handled for everyone.
                boolean purchased = sharedPref.getBoolean(AppConstants.purchasedPrefKey, false);

                if (!purchased) {

                    // The regular purchase is tested first, so a URI containing both markers opens
                    // the regular unlock screen, not the deal one.
                    if (scheme.contains("buyRegularIAP")) {

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // UnlockActivity reads this static flag after it starts. It must
                                // therefore be set before the intent is launched, the same order
                                // showUnlockScreen uses.
                                UnlockActivity.dealMode = false;
                                Intent unlock = new Intent(HomeActivity.this, UnlockActivity.class);
                                startActivityForResult(unlock, unlockRequestCode);
                                overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                            }
                        };
                        handler.postDelayed(r, 2000);

                    } else if (scheme.contains("buyDiscountIAP")) {

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                UnlockActivity.dealMode = true;
                                Intent unlock = new Intent(HomeActivity.this, UnlockActivity.class);
                                startActivityForResult(unlock, unlockRequestCode);
                                overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                            }
                        };
                        handler.postDelayed(r, 2000);

                    }

                }

                // This check is separate from the buy branch, so one URI can both open the unlock
                // screen and, two seconds later, the shop or support screen.
                if (scheme.contains("showShop")) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // loopOption is read when the runnable fires. With loopOption 0 the
                            // shop tab is hidden and the link does nothing.
                            if (AppStrings.loopOption == 1) {
                                openShop();
                            }
                        }
                    };
                    handler.postDelayed(r, 2000);
                } else if (scheme.contains("showUV")) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            openSupport();
                        }
                    };
                    handler.postDelayed(r, 2000);
                } else {
                    return;
                }

            }

        }
    }

    /**
     * Hides all four frame fragments in one transaction and then shows the chosen one. Exactly one
     * tab fragment stays visible. A fragment that was detached is added back first, so the show
     * has a view to reveal. commitAllowingStateLoss keeps a tap that lands after the activity's
     * state was saved from throwing.
     */
    private void showFragment(Fragment fragmentToShow) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(listenFragment);
        ft.hide(instructionsFragment);
        ft.hide(interactFragment);
        ft.hide(moreFragment);
        fragmentToShow.setRetainInstance(true);
        if (fragmentToShow.isDetached()) {
            ft.add(R.id.frameLayout, fragmentToShow);
        }
        ft.show(fragmentToShow);
        ft.commitAllowingStateLoss();
    }

    private void setTabWeight(ImageView tabToShow) {
        int tabFlex = getResources().getDimensionPixelSize(R.dimen.tabBarNonSelected);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, tabFlex);
        params2.weight = 1;
    }

    /**
     * Reports a config problem to both analytics services. It runs in the delayed startup
     * runnable, after the remote config request has had five seconds to store
     * AppConstants.configNumber.
     */
    private void checkConfigError() {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int configError = sharedPref.getInt(AppConstants.configNumber, 0);

        // Any stored value other than 15 counts as an error. That includes the default 0 when no
        // config has ever been saved, for example on a first launch with no network.
        if (configError != 15) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("Read Config Error");
            Analytics.logEvent(this, "ErrorConfig", "Error Reading Config");
        }

    }

    /**
     * Overlays a pop-in badge on the More tab when the stored config asks for a sale or new badge.
     * The tab's position is read here, so this must run after layout. It is called from a runnable
     * five seconds after onCreate, and before layout getWidth and getHeight return 0.
     */
    private void showMoreBadge() {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        int showSaleBadge = sharedPref.getInt(AppConstants.showMoreSaleBadge, 0);
        int showNewBadge = sharedPref.getInt(AppConstants.showMoreNewBadge, 0);

        // If both flags are 1 the sale image wins, because it is checked first below.
        if (showSaleBadge == 1 || showNewBadge == 1) {

            int badgeHeight = getResources().getDimensionPixelSize(R.dimen.badgeHeight);
            int badgeWidth = getResources().getDimensionPixelSize(R.dimen.badgeWidth);

            ImageView moreTab = findViewById(R.id.MoreTabLayout);

            RelativeLayout rl = new RelativeLayout(this);

            Log.d("Test: Tab Height ", "" + moreTab.getHeight());
            Log.d("Test: Badge Height ", "" + badgeHeight);

            moreBadge = new ImageView(this);
            if (showSaleBadge == 1) {
                moreBadge.setImageResource(R.drawable.badge_sale);
            } else {
                moreBadge.setImageResource(R.drawable.badge_new);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);

            // Centres the badge over the tab. With the tab's left edge at 400, tab width 200 and
            // badge width 60, the margin is 400 + 100 - 30 = 470.
            int centerMoreHorizontal = (moreTab.getLeft() + moreTab.getWidth() / 2) - (params.width / 2);

            params.leftMargin =  centerMoreHorizontal;

            rl.setPadding(0, 0, 0, moreTab.getHeight() - badgeHeight / 2);

            rl.setGravity(Gravity.BOTTOM);
            rl.addView(moreBadge, params);

            // The badge starts at one tenth size and the AnimatorSet below scales both axes to
            // full size together over 100 ms, giving a pop-in.
            moreBadge.setScaleX(0.1f);
            moreBadge.setScaleY(0.1f);

            // Every call adds a new full-size overlay layout on top of the content. moreBadge
            // refers only to the badge created by the latest call.
            addContentView(rl, new WindowManager.LayoutParams(0, 0));

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(moreBadge, "scaleX", 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(moreBadge, "scaleY", 1.0f);

            long duration = 100;

            scaleXAnim.setDuration(duration);
            scaleYAnim.setDuration(duration);

            AnimatorSet scaleAnim = new AnimatorSet();
            scaleAnim.play(scaleXAnim).with(scaleYAnim);

            scaleAnim.start();

        }

    }

    /**
     * Works like showMoreBadge but for the shop tab. It returns at once when loopOption is 0,
     * because onCreate never shows the shop tab in that mode.
     */
    private void showShopBadge() {

        if (AppStrings.loopOption == 0) {
            return;
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        int showNewBadge = sharedPref.getInt(AppConstants.showShopNewBadge, 0);

        if (showNewBadge == 1) {

            int badgeHeight = getResources().getDimensionPixelSize(R.dimen.badgeHeight);
            int badgeWidth = getResources().getDimensionPixelSize(R.dimen.badgeWidth);

            ImageView shopTab = findViewById(R.id.ShopTabLayout);

            RelativeLayout rl = new RelativeLayout(this);

            Log.d("Test: Tab Height ", "" + shopTab.getHeight());
            Log.d("Test: Badge Height ", "" + badgeHeight);

            shopBadge = new ImageView(this);
            shopBadge.setImageResource(R.drawable.badge_new);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);


            // Same centring as the More badge: the tab's left edge plus half its width, minus half
            // the badge width.
            int centerShopHorizontal = (shopTab.getLeft() + shopTab.getWidth() / 2) - (params.width / 2);

            params.leftMargin = centerShopHorizontal;

            rl.setPadding(0, 0, 0, shopTab.getHeight() - badgeHeight / 2);

            rl.setGravity(Gravity.BOTTOM);
            rl.addView(shopBadge, params);

            shopBadge.setScaleX(0.1f);
            shopBadge.setScaleY(0.1f);

            addContentView(rl, new WindowManager.LayoutParams(0, 0));

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(shopBadge, "scaleX", 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(shopBadge, "scaleY", 1.0f);

            long duration = 100;

            scaleXAnim.setDuration(duration);
            scaleYAnim.setDuration(duration);

            AnimatorSet scaleAnim = new AnimatorSet();
            scaleAnim.play(scaleXAnim).with(scaleYAnim);

            scaleAnim.start();

        }

    }

    /**
     * Hides a visible More badge and zeroes both stored flags. loadRemoteConfig only writes the
     * flags again when it sees a higher moreversion, so a dismissed badge stays gone until the
     * next version.
     */
    private void hideMoreBadge() {

        if (moreBadge == null) {
            return;
        } else {
            if (moreBadge.getVisibility() == View.VISIBLE) {
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                moreBadge.setVisibility(View.INVISIBLE);
                editor.putInt(AppConstants.showMoreSaleBadge, 0);
                editor.putInt(AppConstants.showMoreNewBadge, 0);
                editor.apply();
            }
        }

    }

    /**
     * Shop counterpart of hideMoreBadge. It is called when the shop opens and, in the non-shop
     * layout, from the instructions tab, and it does nothing when no badge was created.
     */
    private void hideShopBadge() {

        if (shopBadge == null) {
            return;
        } else {
            if (shopBadge.getVisibility() == View.VISIBLE) {
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                shopBadge.setVisibility(View.INVISIBLE);
                editor.putInt(AppConstants.showShopNewBadge, 0);
                editor.apply();
            }
        }

    }

    /**
     * Loads six typefaces from bundled asset files into fields, once per onCreate.
     */
    private void loadTypefaces() {

        typefaceLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Md.otf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Bd.otf");
        typefaceRoman = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Roman.otf");
        typefaceLightCondensed = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-LtCn.otf");
        typefaceThin = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");

    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of this package through
     * AppStrings.logWarning. Any failure is swallowed and nothing is logged.
     */
    private void printKeyHash() {

        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                AppStrings.logWarning(keyHash);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts every tab icon back to its unselected image before a tab handler sets the selected one.
     * The loopOption branch must match onCreate: with loopOption 0 shopTab is never assigned, and
     * with 1 the instructions tab is hidden.
     */
    private void resetTabIcons() {

        listenTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_listen_unselected));
        settingsTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_settings_unselected));

        if (AppStrings.loopOption == 1) {
            shopTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_shop_unselected));
        } else {
            instructionsTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_instructions_unselected));
        }

        interactTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_interact_unselected));
        moreTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_more_unselected));

        int tabFlex = getResources().getDimensionPixelSize(R.dimen.tabBarNonSelected);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, tabFlex);
        params2.weight = 1;

    }

    /**
     * Rebuilds purchase-dependent parts of the UI after any unlock path by rebinding each
     * fragment's buttons against its current root view. It then tells an open settings presenter
     * and refreshes the listen content. The fragments' views must exist, so it is only useful
     * after onCreate's fragment transaction has run.
     */
    private void refreshAfterUnlock() {
        listenFragment.bindButtons(listenFragment.getView());
        moreFragment.setupHeaderButtons(moreFragment.getView());
        interactFragment.setupHeaderButtons(interactFragment.getView());
        instructionsFragment.bindButtons(instructionsFragment.getView());

        // The settings dialog and its presenter exist only once the dialog has been shown, so both
        // are checked for null before notifying it.
        if (settingsFragment != null) {
            if (settingsFragment.presenter != null) {
                settingsFragment.presenter.userPurchased();
            }
        }

        listenFragment.refreshContent();

    }

    /**
     * Sets up the Amazon purchase listener, only when sessionCounter is 1. onCreate also calls it
     * only for users not yet marked as purchased.
     */
    private void registerAmazonListener() {

        //Amazon IAP

        if (AppStrings.sessionCounter == 1) {

            // Build the purchasing listener
            final HomeActivity activity = this;

            final PurchasingListener purchasingListener = new PurchasingListener() {

                @Override
                public void onUserDataResponse(UserDataResponse response) {
                }

                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

                    // Only SUCCESSFUL responses are acted on. FAILED and NOT_SUPPORTED fall
                    // through without changing state.
                    final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

                    switch (status) {
                        case SUCCESSFUL:


                            List<Receipt> receipts = response.getReceipts();
                            Iterator<Receipt> receiptsIterator = receipts.iterator();

                            while (receiptsIterator.hasNext()) {

                                Receipt receipt = receiptsIterator.next();
                                String sku = receipt.getSku();

                                // The first receipt whose SKU equals MySku.UPDATEAPP unlocks the
                                // app. The break leaves only the while loop, and the outer break
                                // ends the switch case.
                                if (sku.equals(MySku.UPDATEAPP.getSku())) {

                                    activity.unlockPaidFeatures();
                                    break;

                                }

                            }

                            break;
                        case FAILED:

                            break;
                        case NOT_SUPPORTED:

                            break;
                    }
                }

                @Override
                public void onProductDataResponse(ProductDataResponse response) {
                }

                @Override
                public void onPurchaseResponse(PurchaseResponse response) {
                }
            };

            // Registered with the application context so the listener is not tied to this
            // activity's context. getUserData is requested right after registration, and its
            // response handler does nothing.
            PurchasingService.registerListener(getApplicationContext(), purchasingListener);
            PurchasingService.getUserData();

        }

    }

    /**
     * Binds the Play billing service only when no binding is live. Connection results arrive in
     * billingConnection.
     */
    void bindBillingService() {
        if (billingService == null) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the action-based intent explicit, which bindService needs
            // on newer Android releases.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens UnlockActivity in deal or regular mode. Deal mode is chosen when the remote config
     * enables the discount popup and the current session count appears in its comma-separated
     * showafter list, unless the deal was already shown in this session.
     */
    public void showUnlockScreen(boolean isAutomaticPopup) {

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        String discountShowAfter = sharedPref.getString(AppConstants.discountShowAfter, null);
        int sessionCount = sharedPref.getInt(AppConstants.sessionCount, 0);
        int dealLastShownAt = sharedPref.getInt("dealLastShownAt", 0);

        boolean isDealActive = false;

        // All three must hold: discountPopupEnable is 1, a showafter list is stored, and at least
        // one session has been counted. Otherwise isDealActive stays false.
        if (sharedPref.getInt(AppConstants.discountPopupEnable, 0) == 1 && discountShowAfter != null && sessionCount > 0) {

            String[] showPositions = discountShowAfter.split(",");

            try {

                for (int j = 0; j < showPositions.length; j++) {

                    // With discountShowAfter "3,7,12" and sessionCount 7, the second entry matches
                    // and the deal is active. A non-numeric entry throws, and the catch below ends
                    // the scan, so entries after it are never checked.
                    int position = Integer.parseInt(showPositions[j]);

                    if (position == sessionCount) {
                        isDealActive = true;
                        break;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        boolean showDealPopup = false;

        // Both branches give the same result, so the deal shows whenever it is active unless
        // dealLastShownAt already equals this session. With a list of "7" and session 7, the first
        // call shows the deal and a second call in session 7 shows the regular screen.
        if (dealLastShownAt == 0) {
            showDealPopup = isDealActive;
        } else if (dealLastShownAt != sessionCount) {
            showDealPopup = isDealActive;
        }

        if (showDealPopup) {

            Analytics.logScreen(this, "Deal Unlock IAP Popup Screen");

            UnlockActivity.dealMode = true;

            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            // Records the session in which the deal was shown, which is what keeps it to once per
            // session.
            editor.putInt("dealLastShownAt", sessionCount);
            editor.apply();

        } else {

            Analytics.logScreen(this, "Unlock IAP Popup Screen");
            UnlockActivity.dealMode = false;

        }


        Intent unlock = new Intent(this, UnlockActivity.class);
        startActivityForResult(unlock, unlockRequestCode);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);


    }

    /**
     * Queries owned Play purchases in the background when billing is bound. Otherwise it binds
     * first and leaves restorePending set, so billingConnection calls this method again five
     * seconds after connecting, when billingService is no longer null.
     */
    public void restorePurchases() {

        if (billingService == null) {

            restorePending = true;
            bindBillingService();

        } else {

            new RestorePurchasesTask().execute((Void)null);

        }

    }

    /**
     * Rebinds the four tab fragments' buttons, the same first four steps as refreshAfterUnlock,
     * without touching settings or the listen content.
     */
    public void refreshFragmentViews() {

        listenFragment.bindButtons(listenFragment.getView());
        moreFragment.setupHeaderButtons(moreFragment.getView());
        interactFragment.setupHeaderButtons(interactFragment.getView());
        instructionsFragment.bindButtons(instructionsFragment.getView());

    }

    /**
     * Opens a chooser for mail apps with the share subject and the HTML share text rendered
     * through Html.fromHtml. If no app can take the intent, a retry toast is shown.
     */
    public void shareByEmail() {

        AppStrings.logWarning("sharing email");

        Intent Email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that declare they handle email.
        Email.setType("message/rfc822");
        Email.putExtra(Intent.EXTRA_SUBJECT,
                AppStrings.shareShortMessage);
        Email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(AppStrings.shareHtmlMessage));
        try {
            startActivity(Intent.createChooser(Email,
                    AppStrings.shareViaEmailLabel));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    AppStrings.errorMessageRetry,
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void shareOnFacebook() {

        AppStrings.logWarning("sharing facebook");

        // When the share dialog cannot show link content, nothing happens and the user sees no
        // message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(AppStrings.appPageUrl))
                    .build();

            shareDialog.show(linkContent);

        }

    }

    public void openShareScreen() {

        Analytics.logScreen(this, "Share Popup Screen");
        startActivity(new Intent(this, ShareActivity.class));
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    public void openSupport() {
        openSupport(this);
    }

    /** Also used by ReviewActivity: the configured support page when enabled, else the help desk. */
    public static void openSupport(Activity activity) {

        // This static version reads App.getPrefs rather than an activity's own preferences, so
        // ReviewActivity and this activity read the same values. With no connection it shows a
        // toast and opens nothing. If supportUrlEnable is 1 it opens the stored support URL in a
        // viewer, falling back to AppStrings.supportArticleUrl when none is stored. Otherwise it
        // passes the activity to d_2.a.
        SharedPreferences sharedPref = App.getPrefs();

        Context context = activity.getApplicationContext();

        if (!Analytics.isOnline(context)) {
            Toast.makeText(activity, AppStrings.internetRequiredMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        if ((sharedPref.getInt(AppConstants.supportUrlEnable, 0) == 1)) {

            Intent launchOnlineFaq = new Intent(Intent.ACTION_VIEW);
            String url = sharedPref.getString(AppConstants.supportUrl, AppStrings.supportArticleUrl);
            launchOnlineFaq.setData(Uri.parse(url));
            // A missing browser or a bad stored URL makes startActivity throw. That is turned into
            // a retry toast instead of a crash.
            try {
                activity.startActivity(launchOnlineFaq);
            } catch (Exception e) {
                Toast.makeText(activity, AppStrings.errorMessageRetryAlt, Toast.LENGTH_SHORT).show();
            }

        } else {

            d_2.a(activity);
        }

    }

    /**
     * Clears the shop badge before leaving, so the badge is persisted as seen even if the user
     * backs straight out of the shop.
     */
    public void openShop() {

        hideShopBadge();
        startActivity(new Intent(this, ShopActivity.class));
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    public void openReviewScreen() {

        Analytics.logScreen(this, "Review Popup Screen");
        startActivity(new Intent(this, ReviewActivity.class));
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    /**
     * Opens the same ReviewActivity as openReviewScreen. Only the analytics screen name and the
     * fade transition differ.
     */
    public void openRateScreen() {

        Analytics.logScreen(this, "Rate Popup Screen");
        startActivity(new Intent(this, ReviewActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Amazon-path unlock, called from the purchase update listener. It does nothing when
     * sessionCounter is not 1. It stores the purchased flag, refreshes the fragments and shows the
     * unlocked toast.
     */
    public void unlockPaidFeatures() {

        if (AppStrings.sessionCounter == 1) {

            try {

                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putBoolean(AppConstants.purchasedPrefKey, true);

                editor.apply();

                refreshAfterUnlock();

                Toast.makeText(this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public ServicePlayer getServicePlayer() {
        return servicePlayer;
    }

    /**
     * Starts a GET for the remote config and returns false at once. The real work happens later in
     * the Volley listener, which Volley calls on the main thread, so this method never reports
     * whether the config loaded.
     */
    public boolean loadRemoteConfig() {

        final HashMap<String, String> valueMap = new HashMap<>();

        final HomeActivity activity = this;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, AppStrings.productsSpreadsheetUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Expects a "feed" object holding an "entry" array. Each entry carries
                            // its key and value as strings under the "$t" field of "gsx$key" and
                            // "gsx$value".
                            JSONObject data = response.getJSONObject("feed");

                            JSONArray productsArray = data.getJSONArray("entry");

                            for (int i = 0; i < productsArray.length(); i++) {

                                JSONObject productObject = productsArray.getJSONObject(i);

                                JSONObject keyObject = productObject.getJSONObject("gsx$key");
                                String key = keyObject.getString("$t");

                                JSONObject valueObject = productObject.getJSONObject("gsx$value");
                                String value = valueObject.getString("$t");

                                // When two entries share a key, the later one overwrites the
                                // earlier in the map.
                                valueMap.put(key, value);

                            }

                            SharedPreferences previousData = activity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor newData = previousData.edit();

                            String moreVersion = valueMap.get("moreversion");
                            String showSaleBadge = valueMap.get("showsalebadge");
                            String showNewBadge = valueMap.get("shownewbadge");
                            String saleExcludeBadges = valueMap.get("excludebadges");

                            // Shop version, shop badge and shop URL override keys carry the
                            // AppStrings.socialAppId suffix, so each app reads its own row from
                            // the shared config.
                            String shopVersion = valueMap.get("shopversion_" + AppStrings.socialAppId);
                            String shopShowNewBadge = valueMap.get("shopshownewbadge_" + AppStrings.socialAppId);
                            String shopExcludeBadges = valueMap.get("shopexcludebadges");

                            String shopUrlOverride = valueMap.get("shopurloverride_" + AppStrings.socialAppId);

                            String configNumber = valueMap.get("confignumber");

                            String supportUrl = valueMap.get("support_url");
                            String supportUrlEnable = valueMap.get("support_url_enable");

                            String nativeRatingEnable = valueMap.get("nativerating_enable");
                            String ratingCount = valueMap.get("nativerating_count");
                            String ratingTryAgainAfter = valueMap.get("nativerating_tryagain_after");
                            String showSharingAfter = valueMap.get("showsharingstarafter");
                            String showSharingEvery = valueMap.get("showsharingstripevery");
                            String showShareSwitch = valueMap.get("showshareswitch");

                            String showColoredIcons = valueMap.get("showcoloredicons");

                            String showUnlockOnStartup = valueMap.get("unlock_showonstartup");

                            String discountPopupEnable = valueMap.get("discountpopup_enable");
                            String discountShowAfter = valueMap.get("discount_showafter");
                            String excludeDiscount = valueMap.get("discount_exclude_ids");

                            String showInstructionLink = valueMap.get("showinstructionlink");
                            String instructionLinkUrl = valueMap.get("instructionlink_url");

                            newData.putString(AppConstants.supportUrl, supportUrl);
                            // Integer.parseInt throws when a key is missing or not numeric. The
                            // catch below then skips newData.apply, so a partly bad config changes
                            // no stored value.
                            newData.putInt(AppConstants.supportUrlEnable, Integer.parseInt(supportUrlEnable));
                            newData.putInt(AppConstants.nativeRatingEnable, Integer.parseInt(nativeRatingEnable));
                            newData.putInt(AppConstants.configNumber, Integer.parseInt(configNumber));

                            newData.putInt(AppConstants.shopUrlOverride, Integer.parseInt(shopUrlOverride));
                            newData.putInt(AppConstants.ratingCount, Integer.parseInt(ratingCount));
                            newData.putInt(AppConstants.ratingTryAgainAfter, Integer.parseInt(ratingTryAgainAfter));
                            newData.putInt(AppConstants.showSharingStarAfter, Integer.parseInt(showSharingAfter));
                            newData.putInt(AppConstants.showSharingStripEvery, Integer.parseInt(showSharingEvery));
                            newData.putInt(AppConstants.toShowShareSwitch, Integer.parseInt(showShareSwitch));
                            newData.putInt(AppConstants.showColoredIcons, Integer.parseInt(showColoredIcons));
                            newData.putInt(AppConstants.discountPopupEnable, Integer.parseInt(discountPopupEnable));
                            newData.putString(AppConstants.discountShowAfter, discountShowAfter);
                            newData.putInt(AppConstants.showInstructionLink, Integer.parseInt(showInstructionLink));
                            newData.putString(AppConstants.instructionLinkUrl, instructionLinkUrl);

                            newData.putInt(AppConstants.unlockShowOnStartup, Integer.parseInt(showUnlockOnStartup));

                            // Copies five fields for each of the interact links numbered 1 through
                            // 9, 45 keys in all. A missing showbadge or badgeversion value aborts
                            // the whole update the same way.
                            for (int n = 1; n <= 9; n++) {
                                newData.putString("interactlink" + n + "_appids", valueMap.get("interactlink" + n + "_appids"));
                                newData.putString("interactlink" + n + "_text", valueMap.get("interactlink" + n + "_text"));
                                newData.putString("interactlink" + n + "_url", valueMap.get("interactlink" + n + "_url"));
                                newData.putInt("interactlink" + n + "_showbadge", Integer.parseInt(valueMap.get("interactlink" + n + "_showbadge")));
                                newData.putInt("interactlink" + n + "_badgeversion", Integer.parseInt(valueMap.get("interactlink" + n + "_badgeversion")));
                            }

                            // The strip is only ever switched on here, when showshareswitch is 0.
                            // No value in this config turns it back off.
                            if (Integer.parseInt(showShareSwitch) == 0) {
                                newData.putBoolean(AppConstants.shareStripEnabled, true);
                            }

                            // Putting the same key again in one editor replaces the earlier value,
                            // so an excluded install ends with discountPopupEnable 0 whatever the
                            // config said.
                            if (Analytics.isExcluded(excludeDiscount)) {
                                newData.putInt(AppConstants.discountPopupEnable, 0);
                            }

                            //More Screen

                            int newMoreVersion = Integer.parseInt(moreVersion);

                            int lastMoreVersion = previousData.getInt(AppConstants.lastMoreVersion, 0);

                            newData.putInt(AppConstants.moreVersion, newMoreVersion);

                            // The badge flags are copied only when the version rises. With
                            // lastMoreVersion 4 and moreversion 5, the flags are stored and the
                            // last version becomes 5. On the next load 5 is not greater than 5, so
                            // flags that hideMoreBadge cleared stay cleared.
                            if (newMoreVersion > lastMoreVersion) {

                                newData.putInt(AppConstants.lastMoreVersion, Integer.parseInt(moreVersion));
                                newData.putInt(AppConstants.showMoreSaleBadge, Integer.parseInt(showSaleBadge));
                                newData.putInt(AppConstants.showMoreNewBadge, Integer.parseInt(showNewBadge));

                                // The exclusion check overrides the copied flags in the same
                                // editor, so excluded installs never see a new More badge.
                                if (Analytics.isExcluded(saleExcludeBadges)) {
                                    newData.putInt(AppConstants.showMoreSaleBadge, 0);
                                    newData.putInt(AppConstants.showMoreNewBadge, 0);
                                }
                            }

                            //Shop Screen

                            int newShopVersion = Integer.parseInt(shopVersion);

                            int lastShopVersion = previousData.getInt(AppConstants.lastShopVersion, 0);

                            newData.putInt(AppConstants.shopVersion, newShopVersion);

                            // Same version gate as the More screen, tracked separately with
                            // lastShopVersion.
                            if (newShopVersion > lastShopVersion) {

                                newData.putInt(AppConstants.lastShopVersion, Integer.parseInt(shopVersion));
                                newData.putInt(AppConstants.showShopNewBadge, Integer.parseInt(shopShowNewBadge));

                                if (Analytics.isExcluded(shopExcludeBadges)) {
                                    newData.putInt(AppConstants.showShopNewBadge, 0);
                                }
                            }

                            // All config values are written in this single apply, so other readers
                            // see the whole update or none of it.
                            newData.apply();

                            Log.d("JSON parsing complete: ","Done");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures only log. Previously stored config values stay
                        // in force.
                        Log.e("JSON Error ", "error");
                    }
                });

        RequestManager.getInstance(this).addToRequestQueue(jsObjRequest);

        return false;
    }

    /**
     * Returns free memory as a percentage of total device memory. MemoryInfo reports both in
     * bytes, so the ratio has no unit.
     */
    double getFreeRamPercent() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        double availableMegs = mi.availMem;

        // For example, 1.5 GB free of 4 GB total gives 37.5, which onCreate rounds to 38.
        double percentAvail = 100 * (availableMegs / mi.totalMem);

        return  percentAvail;

    }

    /**
     * Reads the sticky battery broadcast without registering a real receiver and scales level by
     * scale. If no sticky intent is returned, the NullPointerException is caught and -1 is
     * returned.
     */
    public float getBatteryLevel() {

        try {
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A level of 45 on a scale of 100 gives 45.0.
            return ((float) level / (float) scale) * 100.0f;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return -1;
        }


    }

    /**
     * Handles two kinds of results. A Play purchase flow result carries INAPP_PURCHASE_DATA JSON
     * and stores the purchased flag itself. An UnlockActivity result only logs, maybe shows the
     * promo and refreshes the UI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AppConstants.purchaseRequestCode) {

            if (resultCode == RESULT_OK) {

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");

                    // productId is compared without regard to case against
                    // AppStrings.emptyPlaceholderA and emptyPlaceholderB. Any other product leaves
                    // the purchase state unchanged.
                    if (productId.equalsIgnoreCase(AppStrings.emptyPlaceholderA) || productId.equalsIgnoreCase(AppStrings.emptyPlaceholderB)) {

                        SharedPreferences sharedPref = App.getPrefs();
                        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

                        editor.putBoolean(AppConstants.purchasedPrefKey, true);
                        editor.apply();

                        Toast.makeText(this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();

                        // The promo appears only when the applyInstructions flag is false, the
                        // same rule the restore path uses.
                        boolean applyInstructions = sharedPref.getBoolean(AppConstants.applyInstructions, false);

                        if (!applyInstructions) {
                            listenFragment.showPromo();
                        }

                        refreshAfterUnlock();

                        AppEventsLogger logger = AppEventsLogger.newLogger(this);
                        logger.logEvent("IAP Purchased");
                        logger.logEvent("IsPaid");

                        AppStrings.logWarning("iap_success");

                        Analytics.logEvent(this, "iap_success", "IAP Purchased");

                        // Splits the success event by product: emptyPlaceholderA is logged as the
                        // regular purchase and the other product as the deal.
                        if (productId.equalsIgnoreCase(AppStrings.emptyPlaceholderA)) {
                            Analytics.logEvent(this, "regular_iap_success", "Regular IAP Purchased");
                        } else {
                            Analytics.logEvent(this, "deal_iap_success", "Deal IAP Purchased");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (requestCode == unlockRequestCode) {

            // This branch does not write purchasedPrefKey. It logs the restore events and
            // refreshes the UI from whatever state is already stored.
            if (resultCode == RESULT_OK) {

                SharedPreferences sharedPref = App.getPrefs();

                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("IAP Restored");
                logger.logEvent("IsPaid");

                boolean applyInstructions = sharedPref.getBoolean(AppConstants.applyInstructions, false);

                if (!applyInstructions) {
                    listenFragment.showPromo();
                }

                refreshAfterUnlock();

            }
        }

    }

    /**
     * Sends the user to the home screen instead of finishing this activity, so the activity and
     * its bound service connection stay alive.
     */
    @Override
    public void onBackPressed() {
        AppStrings.logWarning("Send app to background via Back button");

        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);

        startActivity(i);
    }

    /**
     * Order matters here. Crash reporting is set up first. The layout is set before any
     * findViewById call. Preference defaults and migrations share one editor. The fragments are
     * added before the tabs are wired. The listen tab is clicked last, so the first screen goes
     * through the same path as a tap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        shareDialog = new ShareDialog(this);

        setContentView(R.layout.layout_activity_home);

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // This one editor collects both the defaults and the later delay migration. It is applied
        // at the end of each block.
        SharedPreferences.Editor editor = sharedPref.edit();

        com.uservoice.uservoicesdk.a_2 uservoice;

        uservoice = new com.uservoice.uservoicesdk.a_2(AppStrings.uservoiceHost);

        // With playMode 1 every launch marks the app as purchased.
        if (AppStrings.playMode == 1) {
            editor.putBoolean(AppConstants.purchasedPrefKey, true); //Pro app
        }

        boolean purchased = sharedPref.getBoolean(AppConstants.purchasedPrefKey, false);

        // Only the Amazon store path registers its listener, and only while the app is still
        // unpaid.
        if (AppStrings.sessionCounter == 1 && !purchased) {

            registerAmazonListener();

        }

        // Device and app details sent with the support data. A PackageManager lookup failure skips
        // all of these fields except the purchase flag, which is put first.
        Map<String, String> config = new HashMap<String, String>();

        boolean purchaseStatus = false;

        if (AppStrings.sessionCounter == 1) {
            purchaseStatus = purchased;
        } else {
            purchaseStatus = sharedPref.getBoolean(AppConstants.purchasedPrefKey, false);
        }

        String purchase = purchaseStatus ? "Yes" : "No";

        // Add custom info fields

        config.put("IAP Purchased", purchase);

        try {

            String appVerName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String androidVerName = Build.VERSION.RELEASE;
            String deviceName = Build.MODEL;

            config.put("Device Name", deviceName);
            config.put("App Name", AppStrings.appNameEn);
            config.put("App Version", appVerName);
            config.put("Device OS", androidVerName);

            // The percentage is rounded to a whole number, so 37.5 becomes "38%".
            double freeRamPercent = getFreeRamPercent();
            long roundedFreeRam = Math.round(freeRamPercent);

            config.put("Free RAM", roundedFreeRam + "%");
            config.put("Battery", getBatteryLevel() + "%");

            // Tags support requests coming from the Amazon build.
            if (AppStrings.sessionCounter == 1) {
                config.put("Amazon Appstore", "Yes");
            }


            uservoice.a(config);

            if (AppStrings.volumeOption == 1) {
                uservoice.a(true);
            } else {
                uservoice.a(false);
            }

            if (AppStrings.audioOption == 1) {
                uservoice.b(true);
            } else {
                uservoice.b(false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("Battery Life", getBatteryLevel() + "%");

        d_2.a(uservoice, this);

        printKeyHash();

        loadTypefaces();

        //Register saved preferences when App first started.

        boolean instructionsOn = sharedPref.getBoolean(AppConstants.instructionsOn, true);
        AppStrings.logWarning("instructions On == " + String.valueOf(instructionsOn));
        // Each setting is read with its default and written straight back, so after the first
        // launch the key is stored explicitly even if it was never changed.
        editor.putBoolean(AppConstants.instructionsOn, instructionsOn);

        boolean awakenOn = sharedPref.getBoolean(AppConstants.awakenOn, true);
        AppStrings.logWarning("awaken end == " + String.valueOf(awakenOn));
        editor.putBoolean(AppConstants.awakenOn, awakenOn);

        String background = sharedPref.getString(AppConstants.backgroundMusic, AppStrings.presetPureEmbraceName);
        AppStrings.logWarning("background sound == " + background);
        editor.putString(AppConstants.backgroundMusic, background);

        boolean hypnoticEnabled = sharedPref.getBoolean(AppConstants.hypnoticEnabled, false);
        AppStrings.logWarning("hypnotic enabled == " + String.valueOf(hypnoticEnabled));
        editor.putBoolean(AppConstants.hypnoticEnabled, hypnoticEnabled);

        int justNewlyInstalled = sharedPref.getInt("justInstalled", -1);

        // The justInstalled marker makes these defaults run only once. A later remote config load
        // replaces the rating and sharing values.
        if (justNewlyInstalled == -1) {

            editor.putInt("justInstalled", 1);
            editor.putInt(AppConstants.ratingCount, 100);
            editor.putInt(AppConstants.ratingTryAgainAfter, 5);
            editor.putInt(AppConstants.showSharingStarAfter, 4);
            editor.putInt(AppConstants.showSharingStripEvery, 2);

            // When inductionOption is 0, first-time installs start with awakenOn off instead of
            // the default on.
            if (AppStrings.inductionOption == 0) {
                editor.putBoolean(AppConstants.awakenOn, false);
            }

        }

        editor.apply();

        if (purchaseStatus) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("IsPaid");
        } else {
            Analytics.logEvent(this, "FreeApp", AppStrings.appNameEn);
        }

        // All tab fragments and the settings dialog are created fresh on each onCreate. The four
        // frame fragments are added in one transaction with all but listen hidden, which is the
        // state showFragment expects.
        listenFragment = new AppState();
        settingsFragment = new SettingsDialog();
        instructionsFragment = new InstructionsFragment();
        interactFragment = new InteractFragment();
        moreFragment = new MoreFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frameLayout, listenFragment);
        ft.add(R.id.frameLayout, instructionsFragment);
        ft.add(R.id.frameLayout, interactFragment);
        ft.add(R.id.frameLayout, moreFragment);
        ft.hide(instructionsFragment);
        ft.hide(interactFragment);
        ft.hide(moreFragment);
        ft.commit();

        // Only enqueues the Volley request. The response arrives later through the request queue,
        // independent of this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    loadRemoteConfig();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Runs five seconds after onCreate, by which time the tabs have been laid out. The badges
        // then show whatever config was stored before this point, which may be from an earlier
        // launch.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                showMoreBadge();
                showShopBadge();
                checkConfigError();
            }
        };

        final Handler handler = new Handler();
        handler.postDelayed(r, 5 * 1000);

        // The Play path binds billing early for unpaid users, so a later restorePurchases can
        // query without waiting for a bind.
        if (AppStrings.sessionCounter == 0 && !purchased) {
            bindBillingService();
        }

        com.twitter.sdk.android.core.m.a(this);

        // Besides switching fragments, the listen tab hides the listen fragment's banner when it
        // is visible.
        listenTab = findViewById(R.id.ListenTabButton);
        listenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logScreen(HomeActivity.this, "Listen Screen");
                Analytics.logEvent(HomeActivity.this, "TabClick", "Listen Tab Clicked");

                resetTabIcons();
                showFragment(listenFragment);

                listenTab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.tab_listen_selected));
                setTabWeight(listenTab);

                if (listenFragment.bannerView != null) {
                    if (listenFragment.bannerView.getVisibility() == View.VISIBLE) {
                        listenFragment.setBannerVisible(false, 0);
                    }
                }

            }
        });

        settingsTab = findViewById(R.id.SettingTabLayout);

        settingsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logScreen(HomeActivity.this, "Settings Screen");
                Analytics.logEvent(HomeActivity.this, "TabClick", "Settings Tab Clicked");

                // The tab stays disabled for three seconds after a tap, so rapid taps cannot call
                // show again on the same dialog fragment while it is still being added.
                if (settingsTab.isEnabled()) {

                    settingsTab.setEnabled(false);

                    Handler handler = new Handler();

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            settingsTab.setEnabled(true);
                        }
                    };
                    handler.postDelayed(r, 3000);

                    settingsFragment.show(getSupportFragmentManager(), "settingsbase");
                }

            }
        });

        // loopOption 1 swaps the instructions tab for a shop tab that opens ShopActivity. The
        // instructions fragment is still added to the frame but cannot be reached from a tab.
        if (AppStrings.loopOption == 1) {

            shopTab = findViewById(R.id.ShopTabLayout);
            instructionsTab = findViewById(R.id.InstructionsTabLayout);
            shopTab.setVisibility(View.VISIBLE);
            instructionsTab.setVisibility(View.GONE);

            shopTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Analytics.logScreen(HomeActivity.this, "Shop Screen");
                    Analytics.logEvent(HomeActivity.this, "TabClick", "Shop Tab Clicked");

                    AppEventsLogger logger = AppEventsLogger.newLogger(HomeActivity.this);
                    logger.logEvent("ShopTabClicked");
                    openShop();
                }
            });

        } else {

            instructionsTab = findViewById(R.id.InstructionsTabLayout);

            instructionsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Analytics.logScreen(HomeActivity.this, "Instructions Screen");
                    Analytics.logEvent(HomeActivity.this, "TabClick", "Instructions Tab Clicked");

                    resetTabIcons();
                    showFragment(instructionsFragment);

                    instructionsTab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.tab_instructions_selected));
                    setTabWeight(instructionsTab);

                    // The shop badge is cleared here too. In this layout the shop tab is hidden,
                    // and showShopBadge returns early when loopOption is 0.
                    hideShopBadge();

                }
            });

        }

        interactTab = findViewById(R.id.InteractTabLayout);
        interactTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logScreen(HomeActivity.this, "Interact Screen");
                Analytics.logEvent(HomeActivity.this, "TabClick", "Interact Tab Clicked");

                // Detaching and reattaching the interact fragment rebuilds its view on every tap,
                // so it reflects the latest stored interact-link config. The visibility change is
                // then done by showFragment in a second transaction.
                final FragmentManager fm2 = getSupportFragmentManager();
                FragmentTransaction ft = fm2.beginTransaction();
                ft.detach(interactFragment);
                ft.attach(interactFragment);
                ft.commit();

                resetTabIcons();
                showFragment(interactFragment);

                interactTab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.tab_interact_selected));
                setTabWeight(interactTab);

            }
        });

        moreTab = findViewById(R.id.MoreTabLayout);
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logScreen(HomeActivity.this, "More Screen");
                Analytics.logEvent(HomeActivity.this, "TabClick", "More Tab Clicked");

                resetTabIcons();
                showFragment(moreFragment);

                moreTab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.tab_more_selected));
                setTabWeight(moreTab);

                hideMoreBadge();

            }
        });

        // Sets the unselected icons once before the first tab is chosen.
        resetTabIcons();

        // One-time migration of the stored background delay setting

        int resetDelayEndingRoutine = sharedPref.getInt("resetDelayEnding", -1);

        // The resetDelayEnding marker makes this migration run once per install.
        if (resetDelayEndingRoutine == -1) {

            editor.putInt("resetDelayEnding", 1);

            int currentValue = sharedPref.getInt(AppConstants.backgroundDelay, 0);

            // A stored delay of 60 becomes 300 with the five-minute label. A delay of 3600 or more
            // becomes -1 with the hours label and the whole hours in the picker, so 7200 stores 2.
            if (currentValue == 60) {

                editor.putInt(AppConstants.backgroundDelay, 300);
                editor.putString(AppConstants.backgroundDelayName, AppStrings.duration5Minutes);

            } else if (currentValue >= 3600) {

                editor.putInt(AppConstants.backgroundDelay, -1);
                editor.putString(AppConstants.backgroundDelayName, AppStrings.hoursPlaceholder);
                editor.putInt(AppConstants.backgroundDelayPicker, (currentValue / 3600));

            }

            // Applies the same editor again, writing the marker plus any migrated delay.
            editor.apply();

        }

        // Selects the listen tab through its own click handler, so icons, fragment visibility and
        // analytics match a real tap.
        listenTab.performClick();
        Analytics.logScreen(this, "Listen Screen");

        // Handled last, after the fragments and tabs exist, because the delayed link actions can
        // open screens that rely on them.
        handleDeepLink();
    }

    @Override
    protected void onDestroy() {
        AppStrings.logWarning("activity destroy");

        try {

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose id is AppConstants.configDelay, then unbinds the
            // player service. Any exception here is only printed.
            notificationManager.cancel(AppConstants.configDelay);
            super.onDestroy();
            unbindService(playerConnection);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AppStrings.logWarning("user increased volume");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AppStrings.logWarning("user decreased volume");
                break;
        }

        // Returning false reports the volume keys as not consumed. The key is only logged here.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release by sending the app home, and returning true consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so handleDeepLink, which reads getIntent, sees the new link.
        setIntent(intent);
        handleDeepLink();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppStrings.logWarning("pausing activity.. app going in background");

        // The service is null until playerConnection connects, so it is checked before the
        // foreground notification is shown.
        if (getServicePlayer() != null) {
            getServicePlayer().showForegroundNotification();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppStrings.logWarning("activity resume..app coming to front");

        if (getServicePlayer() != null) {
            getServicePlayer().queryPurchases();
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        boolean purchased = sharedPref.getBoolean(AppConstants.purchasedPrefKey, false);

        // On the Play path, every resume of an unpaid app schedules a restore five seconds later.
        if (AppStrings.sessionCounter == 0 && !purchased) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    restorePurchases();
                }
            };
            handler.postDelayed(r, 5000);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w("+++", "" + this.getLocalClassName());

        Intent serviceIntent = new Intent(this, ServicePlayer.class);
        // Binds the playback service on every start. The connection callback fills servicePlayer
        // and connects it to the listen fragment.
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        super.onStop();
        AppStrings.logWarning("on stop activity");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public void openFacebookPage() {

        AppStrings.logWarning("facebook like button click");

        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = "fb://page/100000000000001";
        facebookIntent.setData(Uri.parse(facebookUrl));

        final PackageManager packageManager = getPackageManager();
        // If no installed app handles the app-specific page URI, the intent is switched to the web
        // address, so the page opens in a browser.
        List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            facebookUrl = "https://www.facebook.com/examplepage";
            facebookIntent.setData(Uri.parse(facebookUrl));
        }
        try {
            startActivity(facebookIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the owned-items query off the main thread and maps the outcome to the class's own
     * result codes for handleRestoreResult.
     */
    private class RestorePurchasesTask extends AsyncTask<Void, Void, Integer> {

        protected Integer queryRestoredPurchases(Void... values) {

            try {

                // Uses billing API version 3 for the "inapp" type with a null continuation token,
                // so only the first page of owned items is read.
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(),
                        "inapp", null);

                int restorePurchasesResult = ownedItems.getInt("RESPONSE_CODE");

                AppStrings.logWarning(" response for restore " + String.valueOf(restorePurchasesResult));

                // A RESPONSE_CODE of 0 means the list is valid. The first SKU that matches either
                // product, ignoring case, ends the scan with purchasedResultCode, and an empty or
                // non-matching list gives notFoundResultCode.
                if (restorePurchasesResult == 0) {

                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    for (String sku : ownedSkus) {

                        if (sku.equalsIgnoreCase(AppStrings.emptyPlaceholderA) || sku.equalsIgnoreCase(AppStrings.emptyPlaceholderB)) {
                            return purchasedResultCode;
                        }

                    }

                    return notFoundResultCode;

                } else if (restorePurchasesResult == 3) {

                    // Billing response 3 becomes unavailableResultCode. Any other response code,
                    // or a RemoteException, falls through to AppConstants.errorCode.
                    return unavailableResultCode;

                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return AppConstants.errorCode;
        }

        /**
         * Runs on the main thread after the query. It clears restorePending and consumes the
         * one-shot showToast flag, which controls whether failure results show a message. A
         * successful restore always stores the flag and shows its toast.
         */
        protected void handleRestoreResult(Integer result) {
            super.onPostExecute(result);
            restorePending = false;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

            // The flag is read before being reset, so this run still uses the old value and a
            // later automatic restore stays silent.
            int showToast = sharedPref.getInt("showToast", 0);

            if (showToast == 1) {
                editor.putInt("showToast", 0);
                editor.apply();
            }

            // result is an Integer compared with an int field, so it unboxes. It is never null,
            // because the query always returns a code.
            if (result == purchasedResultCode) {

                // Shares the editor with the showToast reset, so this apply also writes that reset
                // when it happened.
                editor.putBoolean(AppConstants.purchasedPrefKey, true);
                editor.apply();

                Toast.makeText(HomeActivity.this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();

                boolean applyInstructions = sharedPref.getBoolean(AppConstants.applyInstructions, false);

                if (!applyInstructions) {
                    listenFragment.showPromo();
                }

                refreshAfterUnlock();

            } else if (result == unavailableResultCode) {

                if (showToast == 1) {
                    Toast.makeText(HomeActivity.this, AppStrings.errorMessageGeneric, Toast.LENGTH_SHORT).show();
                }

            } else if (result == notFoundResultCode) {

                if (showToast == 1) {
                    Toast.makeText(HomeActivity.this, AppStrings.notPurchasedMessage, Toast.LENGTH_SHORT).show();
                }

            } else {

                if (showToast == 1) {
                    Toast.makeText(HomeActivity.this, AppStrings.genericErrorMessage, Toast.LENGTH_SHORT).show();
                }

            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return queryRestoredPurchases(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleRestoreResult(result);
        }
    }

    ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service and then loads the listen fragment's saved state. After that it sets
        // the fragment as the player controller and queries purchases. These steps need the
        // service, so they wait for the binding rather than running in onCreate.
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServicePlayer.LocalBinder binder = (ServicePlayer.LocalBinder) service;
            servicePlayer = binder.getService();

            listenFragment.loadState();

            getServicePlayer().setPlayerController(listenFragment);

            getServicePlayer().queryPurchases();

        }

        public void onServiceDisconnected(ComponentName className) {

        }

    };

    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {

            // Wraps the binder in the billing interface. Setting it non-null is what lets the
            // rescheduled restorePurchases run its query instead of binding again.
            billingService = IInAppBillingService.Stub.asInterface(iBinder);

            // A restore asked for before binding is retried five seconds after the connection.
            if (restorePending) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        restorePurchases();
                    }
                };
                handler.postDelayed(r, 5000);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next restorePurchases call bind again.
            billingService = null;
        }
    };

}
