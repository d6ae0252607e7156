/*
 * Robolectric tests of the unlock flow: the lock button opens UnlockActivity, which buys or
 * restores through Google Play billing (PlayStoreService or a TestStore) or through Amazon IAP
 * responses fed to PurchaseListener. Other tests cover deal mode chosen by session count and deep
 * links delivered through onNewIntent. openFromLock starts home when needed and clicks the lock
 * button; startRequested then builds the UnlockActivity from the intent that HomeActivity asked
 * for. AsyncTasks run inline, so store work finishes within the click and the idle() that follows.
 * Static AppStrings values that tests change are reset after each test.
 */
package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreService;
import com.elneria.painrelief.pro.purchase.MySku;
import com.elneria.painrelief.pro.purchase.PurchaseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    private HomeActivity home;
    /**
     * Kept so that the unlock screen's result can be delivered back to home with the intent that
     * asked for it.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void runTasksInline() {
        // Each AsyncTask runs on the calling thread when it is executed, so no store call is left
        // on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void playBuild() {
        // These are static, so a value left over would change the tests that follow.
        AppStrings.sessionCounter = 0;
        AppStrings.loopOption = 0;
    }

    @Test
    public void lockButtonOpensUnlockScreen() {
        UnlockActivity unlock = openFromLock();
        assertEquals(AppStrings.upgradeNowLabel, text(unlock, R.id.unlock_upgradeButton));
        assertEquals(AppStrings.restorePurchaseLabel, text(unlock, R.id.unlock_restoreTextView));
    }

    @Test
    public void upgradeShowsTheStoresRefusal() {
        UnlockActivity unlock = openFromLock();
        click(unlock, R.id.unlock_upgradeButton);
        // The default PlayStoreService refuses the purchase, so the screen stays open and shows
        // the generic error.
        assertEquals(AppStrings.errorMessageGeneric, ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing() || purchased());
    }

    @Test
    public void restoreShowsNotPurchasedOnUnlockScreenAndSettings() {
        UnlockActivity unlock = openFromLock();
        click(unlock, R.id.unlock_restoreTextView);
        assertEquals(AppStrings.notPurchasedMessage, ShadowToast.getTextOfLatestToast());

        // Clears the first toast, so the second check can only pass on a new one.
        ShadowToast.reset();
        click(home, R.id.SettingTabLayout);
        // Gives the settings dialog a second of looper time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.settingsFragment.getDialog().findViewById(R.id.settings_restoreButton).performClick();
        idle();
        assertEquals(AppStrings.notPurchasedMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(purchased());
    }

    @Test
    public void closeButtonClosesAndDealModeAsksFirst() {
        UnlockActivity unlock = openFromLock();
        click(unlock, R.id.popup_crossButton);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());

        // At three sessions the screen opens in deal mode, which has no unlock_text view.
        sessions(3);
        UnlockActivity deal = openFromLock();
        assertNull(deal.findViewById(R.id.unlock_text));
        click(deal, R.id.popup_crossButton);
        // In deal mode the close button asks first: the negative answer keeps the screen and the
        // positive one closes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(deal.isFinishing());
        click(deal, R.id.popup_crossButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(deal.isFinishing());
    }

    @Test
    public void ownedItemUnlocksAndHomeRefreshes() {
        home = TestHost.startHome();
        // Four sessions is a count with no deal, so the plain screen and its restore link are
        // used.
        sessions(4);
        PlayStoreService.ownItemForTest(home, AppStrings.emptyPlaceholderA);
        UnlockActivity unlock = openFromLock();
        click(unlock, R.id.unlock_restoreTextView);
        assertEquals(AppStrings.advancedFeaturesUnlockedMessage, ShadowToast.getTextOfLatestToast());
        assertUnlockedAndHomeRefreshed(unlock);
    }

    @Test
    public void amazonReceiptUnlocks() {
        // Set before startHome so the app starts with it.
        AppStrings.sessionCounter = 1;
        home = TestHost.startHome();
        sessions(4);
        UnlockActivity unlock = openFromLock();
        PurchaseListener listener = new PurchaseListener(unlock);
        Product product = new ProductBuilder().setSku(MySku.UPDATEAPP.getSku()).setProductType(ProductType.ENTITLED)
                .setTitle("Unlock").setDescription("All features").setSmallIconUrl("").setPrice("$3.99").build();
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap(product.getSku(), product)).build());
        // The price from the product data shows on the upgrade button.
        assertEquals("Upgrade Now for $3.99", text(unlock, R.id.unlock_upgradeButton));
        listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL,
                receipt(MySku.UPDATEAPP.getSku(), null)));
        assertUnlockedAndHomeRefreshed(unlock);
    }

    @Test
    public void deepLinksOpenWhatTheyName() {
        home = TestHost.startHome();
        Intent regular = link("buyRegularIAP");
        // The manifest sends the link to HomeActivity as single task, so a link reaches the
        // running instance through onNewIntent.
        ActivityInfo target = home.getPackageManager().resolveActivity(regular, 0).activityInfo;
        assertEquals(HomeActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

        assertDealMode(false, regular);
        assertDealMode(true, link("buyDiscountIAP"));
        // Set before the shop link, as that link's handling reads it.
        AppStrings.loopOption = 1;
        assertEquals(ShopActivity.class.getName(), linked(link("showShop")).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, linked(link("showUV")).getAction());
    }

    @Test
    public void dealPopupOnlyAtServedPositionsOncePerCount() {
        home = TestHost.startHome();
        // The deal shows at 3 and 6 but not at 4, and only once for the same count; storing 0
        // under the enable key turns it off.
        assertTrue(dealAt(3));
        assertFalse(dealAt(3));
        assertFalse(dealAt(4));
        assertTrue(dealAt(6));
        App.getPrefs().edit().putInt(AppConstants.discountPopupEnable, 0).commit();
        assertFalse(dealAt(3));
    }

    @Test
    public void onlyTheAppsSkusUnlockOnPlay() {
        home = TestHost.startHome();
        // Owning an item that is not the app's must not unlock.
        PlayStoreService.ownItemForTest(home, "other.item");
        UnlockActivity unlock = openFromLock();
        click(unlock, R.id.unlock_restoreTextView);
        assertEquals(AppStrings.notPurchasedMessage, ShadowToast.getTextOfLatestToast());

        // A purchase result naming another item is ignored; one naming
        // AppStrings.emptyPlaceholderB unlocks and closes the screen.
        unlock.onActivityResult(AppConstants.purchaseRequestCode, Activity.RESULT_OK, bought("other.item"));
        assertFalse(purchased());
        unlock.onActivityResult(AppConstants.purchaseRequestCode, Activity.RESULT_OK, bought(AppStrings.emptyPlaceholderB));
        assertTrue(purchased() && unlock.isFinishing());
    }

    @Test
    public void onlyTheAppsLiveReceiptUnlocksOnAmazon() {
        AppStrings.sessionCounter = 1;
        home = TestHost.startHome();
        UnlockActivity unlock = openFromLock();
        PurchaseListener listener = new PurchaseListener(unlock);
        PurchaseUpdatesResponse updates = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipts(Arrays.asList(receipt("other.item", null), receipt(MySku.UPDATEAPP.getSku(), new Date())))
                .setHasMore(false).build();
        listener.onPurchaseUpdatesResponse(updates);
        assertFalse(purchased() || unlock.isFinishing());

        // ALREADY_PURCHASED unlocks even with no receipt.
        listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
        assertTrue(purchased() && unlock.isFinishing());
    }

    @Test
    public void storeAnswerCodes() {
        home = TestHost.startHome();
        // Details answer 0 with a price of $4.99, and buying answers 7.
        bindStore(new TestStore(0, 7, 0));
        UnlockActivity unlock = openFromLock();
        assertEquals("Upgrade Now for $4.99", text(unlock, R.id.unlock_upgradeButton));
        click(unlock, R.id.unlock_upgradeButton);
        assertTrue("7 (already owned) restores", purchased() && unlock.isFinishing());

        // Clears the flag so the second half starts unpurchased.
        App.getPrefs().edit().remove(AppConstants.purchasedPrefKey).commit();
        // Code 3 for every call makes restore fail with the generic error.
        bindStore(new TestStore(3, 3, 3));
        unlock = openFromLock();
        click(unlock, R.id.unlock_restoreTextView);
        assertEquals(AppStrings.errorMessageGeneric, ShadowToast.getTextOfLatestToast());
        assertFalse(purchased() || unlock.isFinishing());
    }

    /** A store of the test's own: answers with the given codes, prices and owns the app's item. */
    private static class TestStore extends IInAppBillingService.Stub {
        /**
         * Response codes for getSkuDetails, getBuyIntent and getPurchases, in that order.
         */
        private final int details;
        private final int buy;
        private final int purchases;

        TestStore(int details, int buy, int purchases) {
            this.details = details;
            this.buy = buy;
            this.purchases = purchases;
        }

        @Override
        public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
            // On code 0 the details list holds one JSON entry with a price of $4.99.
            return answer(details, "DETAILS_LIST", "{\"productId\":\"\",\"price\":\"$4.99\"}");
        }

        @Override
        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
            // No list is ever added here, so a buy answers with its code alone.
            return answer(buy, null, null);
        }

        @Override
        public Bundle getPurchases(int version, String pkg, String type, String token) {
            // On code 0 the owned list holds the app's item AppStrings.emptyPlaceholderA.
            return answer(purchases, "INAPP_PURCHASE_ITEM_LIST", AppStrings.emptyPlaceholderA);
        }

        private static Bundle answer(int code, String list, String item) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            // A list is added only on success; answer(7, null, null) holds just RESPONSE_CODE 7.
            if (code == 0 && list != null) {
                bundle.putStringArrayList(list, new ArrayList<>(Arrays.asList(item)));
            }
            return bundle;
        }
    }

    private void bindStore(IInAppBillingService.Stub store) {
        // The same action and package as the app's Play bind intent, so the binding made next uses
        // this store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "TestStore"), store);
    }

    private UnlockActivity openFromLock() {
        // Tests that need setup before home starts, such as owning an item, call startHome
        // themselves first.
        if (home == null) {
            home = TestHost.startHome();
        }
        click(home, R.id.unlockImageButton);
        return startRequested();
    }

    /** Starts the unlock screen HomeActivity asked for, as Android would. */
    private UnlockActivity startRequested() {
        // Consumes the request that HomeActivity made, so each call takes the next one.
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UnlockActivity.class.getName(), request.intent.getComponent().getClassName());
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, request.intent).setup().get();
        idle();
        return unlock;
    }

    private void assertUnlockedAndHomeRefreshed(UnlockActivity unlock) {
        idle();
        assertTrue(purchased() && unlock.isFinishing());
        // Sends the unlock screen's result back to home, as Android does when a started-for-result
        // activity finishes.
        shadowOf(home).receiveResult(request.intent, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        idle();
        click(home, R.id.unlockImageButton);
        // Once unlocked, the lock button opens the review screen instead of the unlock screen.
        assertEquals(ReviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean dealAt(int sessionCount) {
        sessions(sessionCount);
        home.showUnlockScreen(true);
        // dealMode is static and set while home prepares the request, so it is read before the
        // screen is built.
        boolean deal = UnlockActivity.dealMode;
        // The deal layout has no unlock_text, so the layout must agree with the flag.
        assertEquals(deal, startRequested().findViewById(R.id.unlock_text) == null);
        return deal;
    }

    private void assertDealMode(boolean deal, Intent link) {
        // Starts from the opposite value, so the check shows that the link itself set it.
        UnlockActivity.dealMode = !deal;
        home.onNewIntent(link);
        // Link handling runs through delayed work, so two seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(deal, startRequested().findViewById(R.id.unlock_text) == null);
    }

    private Intent linked(Intent link) {
        home.onNewIntent(link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(home).getNextStartedActivity();
    }

    private static Intent link(String name) {
        // The scheme is "sca" joined with AppStrings.adPlacementId, and the host names the action.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sca" + AppStrings.adPlacementId + "://" + name));
    }

    private static Intent bought(String sku) {
        // The extra that Play billing returns after a buy, holding a JSON productId.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    /**
     * A null cancel date gives a live receipt; a date marks it cancelled.
     */
    private static Receipt receipt(String sku, Date cancelled) {
        return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).setCancelDate(cancelled).build();
    }

    private static PurchaseResponse purchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(user()).setReceipt(receipt).build();
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId("user").setMarketplace("US").build();
    }

    private static void sessions(int count) {
        App.getPrefs().edit().putInt(AppConstants.sessionCount, count).commit();
    }

    private static boolean purchased() {
        // An absent key counts as not purchased.
        return App.getPrefs().getBoolean(AppConstants.purchasedPrefKey, false);
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
