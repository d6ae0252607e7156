/*
 * Starts HomeActivity under Robolectric and checks the tab bar, how the served remote config is
 * stored, and when the More tab's new badge shows. Tests that change TestHost's shared feed first
 * copy it into served, and the @After hook puts it back for later tests.
 */
package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Properties served = new Properties();

    @After
    public void restoreFeed() {
        // An empty snapshot means the test left the feed untouched, so nothing is restored.
        if (!served.isEmpty()) {
            TestHost.feed.values().clear();
            TestHost.feed.values().putAll(served);
        }
    }

    @Test
    public void startsOnListenTabWithTabBar() {
        HomeActivity home = TestHost.startHome();

        assertTrue(home.listenFragment.isVisible());
        for (int id : new int[] {R.id.ListenTabButton, R.id.SettingTabLayout, R.id.InstructionsTabLayout,
                R.id.InteractTabLayout, R.id.MoreTabLayout}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The shop tab is the one tab expected to be hidden at start.
        assertEquals(View.GONE, home.findViewById(R.id.ShopTabLayout).getVisibility());
    }

    @Test
    public void storesServedConfigAndShowsMoreBadgeUntilTapped() {
        HomeActivity home = TestHost.startHome();
        SharedPreferences prefs = App.getPrefs();

        assertEquals(15, prefs.getInt(AppConstants.configNumber, 0));
        assertEquals(3, prefs.getInt(AppConstants.ratingCount, 0));
        assertEquals("3,6", prefs.getString(AppConstants.discountShowAfter, null));
        assertEquals("Sleep Better Tonight", prefs.getString("interactlink1_text", null));

        // Five seconds of looper time pass before the badge is expected, which allows for delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, home.moreBadge.getVisibility());

        home.findViewById(R.id.MoreTabLayout).performClick();
        assertEquals(View.INVISIBLE, home.moreBadge.getVisibility());
        // Tapping More both hides the badge and stores 0 in the badge pref.
        assertEquals(0, prefs.getInt(AppConstants.showMoreNewBadge, -1));
    }

    @Test
    public void feedWithMissingKeyKeepsStoredValues() {
        HomeActivity home = TestHost.startHome();
        served.putAll(TestHost.feed.values());
        // The feed now has one changed value and one missing key. The check below expects the
        // stored support URL to be unchanged, so a feed that lacks a key is not applied even in
        // part.
        TestHost.feed.values().setProperty("support_url", "https://changed.example/");
        TestHost.feed.values().remove("nativerating_count");

        fetch(home);

        assertEquals("https://support.bayline.example/", App.getPrefs().getString(AppConstants.supportUrl, null));
    }

    @Test
    public void moreBadgeReturnsOnlyForNewerVersionNotExcluded() {
        HomeActivity home = TestHost.startHome();
        served.putAll(TestHost.feed.values());
        SharedPreferences prefs = App.getPrefs();
        // Clearing the badge flag first lets each fetch show whether it set the flag again.
        prefs.edit().putInt(AppConstants.showMoreNewBadge, 0).commit();

        fetch(home);
        assertEquals(0, prefs.getInt(AppConstants.showMoreNewBadge, -1));

        TestHost.feed.values().setProperty("moreversion", "3");
        TestHost.feed.values().setProperty("excludebadges", "OTHER_APP," + AppStrings.socialAppId);
        fetch(home);
        // A newer version that excludes this app's id keeps the badge off, yet version 3 is still
        // recorded as seen.
        assertEquals(0, prefs.getInt(AppConstants.showMoreNewBadge, -1));
        assertEquals(3, prefs.getInt(AppConstants.lastMoreVersion, 0));

        TestHost.feed.values().setProperty("moreversion", "4");
        TestHost.feed.values().setProperty("excludebadges", "OTHER_APP");
        fetch(home);
        // Version 4, with only another app excluded, turns the badge back on.
        assertEquals(1, prefs.getInt(AppConstants.showMoreNewBadge, -1));
    }

    /** Fetches the feed again and runs the main looper long enough for the answer to be handled. */
    private static void fetch(HomeActivity home) {
        home.loadRemoteConfig();
        // Twenty rounds of idling with 50 ms sleeps give the load about a second to deliver its
        // answer to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
