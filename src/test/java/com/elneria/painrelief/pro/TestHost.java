/*
 * Builds a running HomeActivity with the pieces it needs on a phone. It loads a local feed server
 * once and points the app's product address at it, registers the audio tracks, and answers bind
 * requests with a real ServicePlayer and PlayStoreService. It then launches the activity from the
 * launcher intent and waits until the remote configuration is stored. The feed server is static,
 * so every test in the JVM shares one instance.
 */
package com.elneria.painrelief.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import feedserver.FeedServer;

/** Starts the app as a phone would: launcher intent, bound player service, store and config feed. */
class TestHost {

    /**
     * Created on the first startHome() and reused after that.
     */
    static FeedServer feed;

    static HomeActivity startHome() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            if (feed == null) {
                feed = new FeedServer(new File("stubs/feedserver/feed.properties"));
            }
        } catch (IOException e) {
            // Wraps the checked exception so that callers need not declare it.
            throw new IllegalStateException(e);
        }
        // Must be set before the activity starts, because the configuration is fetched at start.
        AppStrings.productsSpreadsheetUrl = feed.url();
        AudioHost.registerTracks();

        Intent playerIntent = new Intent(app, ServicePlayer.class);
        ServicePlayer player = Robolectric.setupService(ServicePlayer.class);
        // Robolectric connects a bindService call with an equal intent to this binder instead of
        // failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent,
                new ComponentName(app, ServicePlayer.class), player.onBind(playerIntent));

        Intent storeIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package is part of intent equality, so it has to match the app's own bind intent.
        storeIntent.setPackage("com.android.vending");
        PlayStoreService store = Robolectric.setupService(PlayStoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeIntent,
                new ComponentName("com.android.vending", PlayStoreService.class.getName()), store.onBind(storeIntent));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, as a launch does.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        waitForConfig();
        return home;
    }

    /** Runs the main looper until the remote configuration fetched at start is stored. */
    static void waitForConfig() {
        // At most 100 rounds. Each round runs due looper work, then sleeps 50 ms of real time for
        // work that the looper clock does not drive.
        for (int i = 0; i < 100 && !App.getPrefs().contains(AppConstants.configNumber); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more pass for work posted after the last check. It returns even if the configuration
        // never arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
