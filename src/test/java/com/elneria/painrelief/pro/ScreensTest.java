/*
 * Robolectric tests for the screens other than playback: the instructions, interact and more tabs
 * of the home activity, and the share, shop and review activities. A tab is opened by clicking it,
 * idling the main looper and draining intents already started. The fragment is then found by type,
 * and its texts and visibilities are checked. The intents that clicks start are read from the
 * application shadow's queue. Some tests change static mode flags in AppStrings, and restoreModes
 * writes the values saved in modes back after each test so that no change reaches the next one.
 */
package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit creates a new instance for each test, so this array holds the flag values as they were
     * before that test ran.
     */
    private final int[] modes = {AppStrings.sessionCounter, AppStrings.twitterMode,
            AppStrings.whatsAppMode, AppStrings.lineMode, AppStrings.playMode, AppStrings.facebookMode};
    /**
     * Created by openTab on first use. Tests that must change flags, preferences or packages
     * before the first tab opens start it themselves.
     */
    private HomeActivity home;

    @After
    public void restoreModes() {
        AppStrings.sessionCounter = modes[0];
        AppStrings.twitterMode = modes[1];
        AppStrings.whatsAppMode = modes[2];
        AppStrings.lineMode = modes[3];
        AppStrings.playMode = modes[4];
        AppStrings.facebookMode = modes[5];
    }

    @Test
    public void instructionsTabShowsPageAndOpensUnlockAndShare() {
        View v = openTab(R.id.InstructionsTabLayout, InstructionsFragment.class);

        assertEquals(AppStrings.instructionsTitle, text(v, R.id.title_instructions));
        // loaded returns the WebView's last loaded URL; the default screen size gets the plain
        // bundled page.
        assertEquals("file:///android_asset/hypnoticInstruction.html", loaded(v, R.id.instructions_screen_webView));
        v.findViewById(R.id.unlockImageButton).performClick();
        assertEquals(UnlockActivity.class.getName(), next().getComponent().getClassName());
        v.findViewById(R.id.shareImageButton).performClick();
        assertEquals(ShareActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "large")
    public void instructionsTabLoadsTabletPageOnLargeScreen() {
        View v = openTab(R.id.InstructionsTabLayout, InstructionsFragment.class);
        assertEquals("file:///android_asset/hypnoticInstruction-ipad.html", loaded(v, R.id.instructions_screen_webView));
    }

    @Test
    public void interactTabRowsOpenTheirPages() {
        View v = openTab(R.id.InteractTabLayout, InteractFragment.class);

        assertEquals(AppStrings.interactLabel, text(v, R.id.title_interact));
        assertEquals(AppStrings.justForYouLabel, text(v, R.id.interact_section1));
        assertEquals(AppStrings.supportAndFaqsLabel, text(v, R.id.interact_screen_feedbackTextView));
        assertEquals(AppStrings.followPlusLabel, text(v, R.id.interact_screen_followGoogle_textView));
        assertEquals(AppStrings.moreHypnosisAppsLabel, text(v, R.id.interact_screen_moreAppsButtons));

        click(v, R.id.interact_screen_instructions_RelativeLayout);
        // The instructions row opens the URL stored under instructionLinkUrl, so the expected
        // value is read from the same preference.
        assertEquals(App.getPrefs().getString(AppConstants.instructionLinkUrl, null), next().getDataString());
        click(v, R.id.interact_screen_termsRelativeLayout);
        assertEquals(AppStrings.termsUrl, next().getDataString());
        click(v, R.id.interact_screen_moreAppsButtons);
        assertEquals(AppStrings.marketSearchUrl, next().getDataString());
        click(v, R.id.interact_screen_sendFeedback_RelativeLayout);
        // Only the host of the feedback intent's data is compared.
        assertEquals(AppStrings.uservoiceHost, next().getData().getHost());
        click(v, R.id.interact_screen_followUsGoogle_RelativeLayout);
        assertEquals("com.google.android.apps.plus", next().getComponent().getPackageName());
        click(v, R.id.interact_screen_emailRelativeLayout);
        // The email row starts a chooser, and the actual send intent is wrapped in its
        // EXTRA_INTENT.
        Intent email = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        click(v, R.id.interact_screen_GooglePlusShareRelativeLayout);
        assertEquals("com.google.android.apps.plus", next().getPackage());
    }

    @Test
    public void interactShareRowsShowOnlyForInstalledAppsWithFlagOn() {
        // The home screen exists before the flag changes and installs, so the tab built by the
        // first openTab sees the new state.
        home = TestHost.startHome();
        AppStrings.whatsAppMode = 1;
        install("com.twitter.android");
        install("com.whatsapp");
        install("jp.naver.line.android");
        View v = openTab(R.id.InteractTabLayout, InteractFragment.class);

        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_twitterRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_followUs_RelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_whatsappRelativeLayout).getVisibility());
        // This package is installed but its row stays GONE under its default flag, so installation
        // alone does not show a row.
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_lineRelativeLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_vkRelativeLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_facebookRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_GooglePlusShareRelativeLayout).getVisibility());

        click(v, R.id.interact_screen_twitterRelativeLayout);
        Intent tweet = next();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(AppStrings.shareTwitterMessage, tweet.getStringExtra(Intent.EXTRA_TEXT));
        click(v, R.id.interact_screen_whatsappRelativeLayout);
        assertEquals("com.whatsapp", next().getPackage());
        click(v, R.id.interact_screen_followUs_RelativeLayout);
        assertEquals("http://twitter.com/exampleapps", next().getDataString());

        // With the flag off, the row is gone on the next open, and sessionCounter 1 also hides the
        // Plus share row.
        AppStrings.twitterMode = 0;
        AppStrings.sessionCounter = 1;
        v = openTab(R.id.InteractTabLayout, InteractFragment.class);
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_twitterRelativeLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_GooglePlusShareRelativeLayout).getVisibility());
    }

    @Test
    public void sendLogsMailsTheLogFileServedByTheProvider() throws Exception {
        View v = openTab(R.id.InteractTabLayout, InteractFragment.class);
        // Registers the provider under the authority that the log URI carries, so the content
        // resolver can open it.
        Robolectric.setupContentProvider(LogFileProvider.class, "com.elneria.painrelief.pro.provider");

        click(v, R.id.interact_screen_sessionLogs_RelativeLayout);
        // The chooser wraps a multi-attachment send whose first stream is the log URI.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri log = uris.get(0);
        assertEquals("com.elneria.painrelief.pro.provider", log.getAuthority());
        assertTrue(log.getLastPathSegment().endsWith("systemLog.txt"));

        // The file is written into the files directory under the URI's last path segment after the
        // intent was built; reading it back through the resolver shows that the provider maps that
        // segment to a file there.
        FileWriter w = new FileWriter(new java.io.File(home.getFilesDir(), log.getLastPathSegment()));
        w.write("log line");
        w.close();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(home.getContentResolver().openInputStream(log)))) {
            assertEquals("log line", r.readLine());
        }
    }

    @Test
    public void dynamicLinkBadgeStepsUpOneVersionPerViewAndClears() {
        View v = openTab(R.id.InteractTabLayout, InteractFragment.class);
        View badge = v.findViewById(R.id.interact_screen_dynamic1Badge);
        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_dynamic1_RelativeLayout).getVisibility());
        assertEquals("Sleep Better Tonight", text(v, R.id.interact_screen_dynamic1TextView));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Our Blog", text(v, R.id.interact_screen_dynamic2TextView));
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_dynamic3_RelativeLayout).getVisibility());

        // Opening the link clears its badge at once, and the cleared state holds when the tab is
        // opened again.
        click(v, R.id.interact_screen_dynamic1_RelativeLayout);
        assertEquals("https://bayline.example/app/sleep-better/", next().getDataString());
        assertEquals(View.GONE, badge.getVisibility());

        v = openTab(R.id.InteractTabLayout, InteractFragment.class);
        assertEquals(View.GONE, v.findViewById(R.id.interact_screen_dynamic1Badge).getVisibility());

        // Raising the served version to 3 shows the badge again, and this one view moves the local
        // version up by a single step to 2, not to 3.
        App.getPrefs().edit().putInt("interactlink1_badgeversion", 3).commit();
        v = openTab(R.id.InteractTabLayout, InteractFragment.class);
        assertEquals(View.VISIBLE, v.findViewById(R.id.interact_screen_dynamic1Badge).getVisibility());
        assertEquals(2, App.getPrefs().getInt("local1_badgeversion", 0));
    }

    @Test
    public void moreTabLoadsOnlinePageOrBundledPageOffline() {
        View v = openTab(R.id.MoreTabLayout, MoreFragment.class);
        WebView web = v.findViewById(R.id.more_screen_webView);

        assertEquals(AppStrings.moreLabel, text(v, R.id.title_more));
        assertEquals(AppStrings.moreAppsUrl, shadowOf(web).getLastLoadedUrl());
        // Each link tried here returns true, so the WebView does not load it itself; an outside
        // link becomes a started intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/app"));
        assertEquals("https://other.example/app", next().getDataString());
        // This link is also taken but starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://apps.example/x"));
        assertNull(next());
        // a link that no installed app takes leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertNull(next());
        click(v, R.id.shareImageButton);
        assertEquals(ShareActivity.class.getName(), next().getComponent().getClassName());

        // Offline, leaving the tab and coming back reloads the same WebView with the bundled
        // English page.
        goOffline();
        openTab(R.id.InteractTabLayout, InteractFragment.class);
        openTab(R.id.MoreTabLayout, MoreFragment.class);
        assertEquals("file:///android_asset/default_EN.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void starReplacesLockOncePurchasedAndSessionCountReachesThreshold() {
        home = TestHost.startHome();
        // Bought, with 3 sessions under a threshold of 4: the unlock button is hidden on both
        // tabs.
        App.getPrefs().edit().putBoolean(AppConstants.purchasedPrefKey, true)
                .putInt(AppConstants.showSharingStarAfter, 4).putInt(AppConstants.sessionCount, 3).commit();
        home.refreshFragmentViews();
        View instructions = fragment(InstructionsFragment.class).getView();
        View more = fragment(MoreFragment.class).getView();
        assertEquals(View.GONE, instructions.findViewById(R.id.unlockImageButton).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.unlockImageButton).getVisibility());

        // At the threshold, the same button comes back on both tabs as the star.
        App.getPrefs().edit().putInt(AppConstants.sessionCount, 4).commit();
        home.refreshFragmentViews();
        assertEquals(View.VISIBLE, instructions.findViewById(R.id.unlockImageButton).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.unlockImageButton).getVisibility());
        // drain clears the intents from the refresh so that the next one read is the star click's.
        drain();
        click(instructions, R.id.unlockImageButton);
        assertEquals(ReviewActivity.class.getName(), next().getComponent().getClassName());

        // A threshold of 0 turns the star off instead of showing it from the first session.
        App.getPrefs().edit().putInt(AppConstants.showSharingStarAfter, 0).commit();
        home.refreshFragmentViews();
        assertEquals(View.GONE, instructions.findViewById(R.id.unlockImageButton).getVisibility());
    }

    @Test
    public void sharePopupButtonsSendToTheirApps() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();

        assertEquals(AppStrings.shareVkButtonLabel, text(share.getWindow().getDecorView(), R.id.shareScreen_vk));
        // This button has its label but stays GONE. The loop below still clicks it, because
        // performClick runs the listener whatever the visibility.
        assertEquals(View.GONE, share.findViewById(R.id.shareScreen_vk).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.shareScreen_googlePlus).getVisibility());
        int[] buttons = {R.id.shareScreen_vk, R.id.shareScreen_whatsapp, R.id.shareScreen_line,
                R.id.shareScreen_twitter, R.id.shareScreen_googlePlus};
        String[] apps = {"com.vkontakte.android", "com.whatsapp", "jp.naver.line.android", "com.twitter.android",
                "com.google.android.apps.plus"};
        // buttons and apps are parallel arrays: each click must start an intent aimed at the
        // package with the same index.
        for (int i = 0; i < buttons.length; i++) {
            share.findViewById(buttons[i]).performClick();
            assertEquals(apps[i], shadowOf(share).getNextStartedActivity().getPackage());
        }
        share.findViewById(R.id.shareScreen_emailApp).performClick();
        Intent email = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppStrings.shareShortMessage, email.getStringExtra(Intent.EXTRA_SUBJECT));
        share.findViewById(R.id.popup_fb_like).performClick();
        assertEquals("https://www.facebook.com/examplepage", shadowOf(share).getNextStartedActivity().getDataString());
        // INTERNET is granted at install on a phone; Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        share.findViewById(R.id.shareScreen_facebook).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.popup_crossButton).performClick();
        // The close button finishes the popup.
        assertTrue(share.isFinishing());
    }

    @Test
    public void shopNavigatesAndSetsOptInFlags() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        WebView web = shop.findViewById(R.id.shop_screen_webView);

        assertEquals(AppStrings.shopLabel, text(shop.getWindow().getDecorView(), R.id.title_shop));
        assertEquals(AppStrings.shopOptInUrl, shadowOf(web).getLastLoadedUrl());
        // Two history entries let the shadow report that it can go back after the next load
        // callbacks.
        shadowOf(web).pushEntryToHistory(AppStrings.shopOptInUrl);
        shadowOf(web).pushEntryToHistory("https://shop.bayline.example/item");
        pageLoaded(web);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_back).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.shop_back_disabled).getVisibility());
        // After going back, the back button shows as disabled and the forward button appears.
        shop.findViewById(R.id.shop_back).performClick();
        pageLoaded(web);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_back_disabled).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_forward).getVisibility());
        shop.findViewById(R.id.shop_forward).performClick();
        shop.findViewById(R.id.shop_refresh).performClick();
        // The shadow counts the goBack, goForward and reload calls, and each button was pressed
        // once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // An ext=1 link leaves the shop and is opened as a started intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://x.example/?ext=1"));
        assertEquals("https://x.example/?ext=1", shadowOf(shop).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://x?ext=1"));
        // A form submit sets state so that the next ShopActivity loads shopBaseUrl instead of the
        // opt-in page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://x.example/?formsubmit=1");
        assertEquals(AppStrings.shopBaseUrl, shopUrl());
        shop.findViewById(R.id.shop_close).performClick();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shopUrlFollowsNoThanksOverrideAndConnection() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        WebView web = shop.findViewById(R.id.shop_screen_webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://x.example/?nothanks=1");
        assertEquals(AppStrings.shopBaseUrl, shopUrl());

        // After a no-thanks, shopUrlOverride 1 still switches to shopUrl, and going offline
        // overrides both with the bundled page.
        App.getPrefs().edit().putInt(AppConstants.shopUrlOverride, 1).commit();
        assertEquals(AppStrings.shopUrl, shopUrl());
        goOffline();
        assertEquals("file:///android_asset/default_EN.html", shopUrl());
    }

    @Test
    public void reviewAsksEnjoymentThenRatesOrTakesFeedback() {
        Activity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        View v = review.getWindow().getDecorView();
        // The first positive press turns the enjoyment question into the rating prompt. The second
        // opens the store page for the package and finishes.
        assertEquals(AppStrings.enjoyingPrompt, text(v, R.id.review_message));
        click(v, R.id.review_positiveButton);
        assertEquals(AppStrings.ratingPrompt, text(v, R.id.review_message));
        click(v, R.id.review_positiveButton);
        assertEquals("market://details?id=" + AppStrings.packageName, shadowOf(review).getNextStartedActivity().getDataString());
        assertTrue(review.isFinishing());

        // With the support URL enabled, a negative answer shows the sorry message, and the
        // positive button then opens the configured support URL.
        App.getPrefs().edit().putInt(AppConstants.supportUrlEnable, 1).putString(AppConstants.supportUrl, "https://help.example/").commit();
        review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        v = review.getWindow().getDecorView();
        click(v, R.id.review_negativeButton);
        assertTrue(text(v, R.id.review_message).startsWith("We\u2019re sorry to hear that."));
        assertEquals(AppStrings.sendFeedbackLabel, text(v, R.id.review_positiveButton));
        click(v, R.id.review_positiveButton);
        assertEquals("https://help.example/", shadowOf(review).getNextStartedActivity().getDataString());
    }

    /**
     * Returns the view of the first fragment of the given type, or throws if none is attached,
     * since fragment then returns null.
     */
    private View openTab(int tabId, Class<? extends Fragment> type) {
        if (home == null) {
            home = TestHost.startHome();
        }
        home.findViewById(tabId).performClick();
        // Idling commits the fragment transaction that the tab click posted, before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears intents started while the tab was shown, so the next read belongs to the test's
        // own click.
        drain();
        return fragment(type).getView();
    }

    private Fragment fragment(Class<? extends Fragment> type) {
        // Returns the first fragment of the type in the support manager's list, or null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private void drain() {
        // Each next() removes the intent it returns, so this loop ends once the queue is empty.
        while (next() != null) {
        }
    }

    private Intent next() {
        // Returns null when no started intent is left to read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String loaded(View root, int id) {
        return shadowOf((WebView) root.findViewById(id)).getLastLoadedUrl();
    }

    private static void pageLoaded(WebView web) {
        // Runs the client's page-finished callbacks, then loads the current URL again and idles so
        // the posted work runs before the buttons are checked.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(web.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shopUrl() {
        // A fresh ShopActivity is built on each call, so the URL reflects the preferences and
        // connectivity at that moment.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        return shadowOf((WebView) shop.findViewById(R.id.shop_screen_webView)).getLastLoadedUrl();
    }

    private static void install(String packageName) {
        // A PackageInfo with a matching ApplicationInfo is enough for the shadow PackageManager to
        // report the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
