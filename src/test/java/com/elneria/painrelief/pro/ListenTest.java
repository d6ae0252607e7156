/*
 * Robolectric tests of session playback on the listen screen. start() opens the home activity and
 * writes preferences for a short session. The tests then press buttons and advance the main
 * looper's clock to drive playback. timeline samples AudioHost.sounding() every 100 ms of
 * simulated time and merges runs of the same track set into "a+b Ns" entries, so one assertion
 * covers a whole play order. The tests also check the session counter, pausing through the
 * notification view, looping, delayed background endings, the rating and share prompts, and a new
 * screen taking over a running session.
 */
package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {

    /**
     * Asset names compared with the track sets that AudioHost.sounding() returns.
     */
    private static final String INSTRUCTIONS = "instructions.m4a";
    private static final String INDUCTION = "induction_a.m4a";
    private static final String SESSION = "hypnotic_session.m4a";
    private static final String AWAKEN = "awaken.m4a";
    private static final String BOOSTER = "hypnotic_booster.m4a";
    private static final String PURE = "pure_embrace.m4a";

    private HomeActivity home;
    private AppState listen;

    /** Starts the app with a short session (no instructions, no awaken) and the settings given. */
    private void start(Object... settings) {
        home = TestHost.startHome();
        listen = home.listenFragment;
        // Instructions and awaken are turned off first, which leaves only induction and session by
        // default; the caller's pairs are written after them and can turn them back on.
        SharedPreferences.Editor editor = App.getPrefs().edit()
                .putBoolean(AppConstants.instructionsOn, false).putBoolean(AppConstants.awakenOn, false);
        // settings is read as key, value pairs. An odd count throws at settings[i + 1], and any
        // value that is neither Boolean nor Integer is cast to String.
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            Object value = settings[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        // These values are written after the home screen has started, so they only affect what the
        // app reads later, such as on the play click.
        editor.apply();
    }

    private void click(int id) {
        listen.getView().findViewById(id).performClick();
        // advance(0) runs the tasks already due on the main looper, so the work the click posted
        // is done before the test asserts.
        advance(0);
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs each task that falls due within
        // that span, so simulated time, not wall time, drives the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What sounds, in turn, while the session plays (at most limit ms): "track+track seconds". */
    private List<String> timeline(long limit) {
        List<String> heard = new ArrayList<>();
        Set<String> last = null;
        long since = 0;
        long t = 0;
        // Sampling stops at limit or as soon as the session ends. For example, a set first seen at
        // t=2000 and replaced at t=4000 gives (4000-2000)/1000.0 = 2.0, shown as 2s; any span from
        // 1500 to 2400 ms also rounds to 2s.
        for (; t <= limit && listen.isSessionStarted(); t += 100) {
            Set<String> now = AudioHost.sounding();
            // An entry is closed only when the set changes; the first sample just records last.
            if (!now.equals(last)) {
                if (last != null) {
                    heard.add(String.join("+", last) + " " + Math.round((t - since) / 1000.0) + "s");
                }
                last = now;
                since = t;
            }
            advance(100);
        }
        // Adds the set still sounding when sampling stopped, so its duration may be cut short by
        // limit. This needs at least one sample, so the session must be running when timeline is
        // called.
        heard.add(String.join("+", last) + " " + Math.round((t - since) / 1000.0) + "s");
        return heard;
    }

    private void clickNotificationButton() {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
        // play/pause button can be clicked like an ordinary view.
        View notification = ServicePlayer.getNotification().contentView.apply(home, new FrameLayout(home));
        notification.findViewById(R.id.ic_icon_play_pause).performClick();
        advance(0);
    }

    @Test
    public void playsWholeSessionInOrderWithBackgroundAndBooster() {
        // Turns on the purchase, instructions, the second induction, two voice loops with the
        // induction repeated, awaken, the rain background and the booster.
        start(AppConstants.purchasedPrefKey, true, AppConstants.instructionsOn, true,
                AppConstants.inductionVal, "induction_b.m4a", AppConstants.voiceLoop, 2,
                AppConstants.repeatInduction, true, AppConstants.awakenOn, true,
                AppConstants.backgroundMusic, AppStrings.presetRainName, AppConstants.hypnoticEnabled, true);

        click(R.id.listen_play_pause);

        // Two loops with repeatInduction give induction and session twice. The booster sounds
        // under every voice track, rain joins after the instructions, and rain plays alone for
        // about 3 s at the end.
        assertEquals(Arrays.asList("hypnotic_booster.m4a+instructions.m4a 2s",
                "hypnotic_booster.m4a+induction_b.m4a+rain.m4a 2s",
                "hypnotic_booster.m4a+hypnotic_session.m4a+rain.m4a 2s",
                "hypnotic_booster.m4a+induction_b.m4a+rain.m4a 2s",
                "hypnotic_booster.m4a+hypnotic_session.m4a+rain.m4a 2s",
                "awaken.m4a+hypnotic_booster.m4a+rain.m4a 2s",
                "rain.m4a 3s"), timeline(60000));
        assertTrue(AudioHost.sounding().isEmpty());
        assertFalse(listen.isSessionStarted());
        // A complete session adds one to sessionCount, even with two loops.
        assertEquals(1, App.getPrefs().getInt(AppConstants.sessionCount, 0));
    }

    @Test
    public void notificationButtonPausesAndResumes() {
        start();
        click(R.id.listen_play_pause);
        advance(1000);
        // The activity is paused, as when the screen is left, before the notification button is
        // used.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        clickNotificationButton();
        assertTrue(AudioHost.sounding().isEmpty());
        assertTrue(listen.isSessionStarted());
        assertFalse(listen.isPlaying());
        // While paused, 5 s of simulated time do not end the 2 s induction, so trackNumber stays
        // at 1.
        advance(5000);
        assertEquals(1, listen.trackNumber);

        clickNotificationButton();
        assertEquals(Set.of(INDUCTION, PURE), AudioHost.sounding());
        // Playback was paused 1 s into the 2 s induction, so only about 1 s remains before the
        // session track; 1100 ms covers it.
        advance(1100);
        assertEquals(Set.of(SESSION, PURE), AudioHost.sounding());
    }

    @Test
    public void loopRepeatsTheSessionAndCountsItOnce() {
        // voiceLoop -1 with repeatInduction makes induction and session repeat without end, and
        // the loop banner shows.
        start(AppConstants.voiceLoop, -1, AppConstants.repeatInduction, true);
        click(R.id.listen_play_pause);
        assertEquals(View.VISIBLE, listen.getView().findViewById(R.id.listen_loop_banner).getVisibility());

        // The 12 s limit ends sampling while the loop is still running.
        List<String> heard = timeline(12000);

        String induction = "induction_a.m4a+pure_embrace.m4a 2s";
        String session = "hypnotic_session.m4a+pure_embrace.m4a 2s";
        assertEquals(Arrays.asList(induction, session, induction, session, induction), heard.subList(0, 5));
        assertTrue(listen.isSessionStarted());
        // Several loops still count as one session.
        assertEquals(1, App.getPrefs().getInt(AppConstants.sessionCount, 0));
    }

    @Test
    public void delayEndingKeepsBackgroundWithAwakenBeforeOrAfter() {
        // Expected play order: awaken follows the session, and then the background plays alone for
        // 63 s, which is the 60 s delay plus 3 s more.
        start(AppConstants.awakenOn, true, AppConstants.backgroundDelay, 60);
        click(R.id.listen_play_pause);
        assertEquals(Arrays.asList("induction_a.m4a+pure_embrace.m4a 2s", "hypnotic_session.m4a+pure_embrace.m4a 2s",
                "awaken.m4a+pure_embrace.m4a 2s", "pure_embrace.m4a 63s"), timeline(100000));

        // hours from the picker, awaken after the delay and the fade-out
        App.getPrefs().edit().putBoolean(AppConstants.awakenAfterEnding, true)
                .putInt(AppConstants.backgroundDelay, -1).putInt(AppConstants.backgroundDelayPicker, 1).apply();
        // With backgroundDelay -1 the picker value of 1 applies, so the background lasts 3603 s
        // (one hour plus the same 3 s), and only then does awaken play alone.
        click(R.id.listen_play_pause);
        assertEquals(Arrays.asList("induction_a.m4a+pure_embrace.m4a 2s", "hypnotic_session.m4a+pure_embrace.m4a 2s",
                "pure_embrace.m4a 3603s", "awaken.m4a 2s"), timeline(4000000));
        // Each of the two completed plays is counted.
        assertEquals(2, App.getPrefs().getInt(AppConstants.sessionCount, 0));
    }

    @Test
    public void pauseHoldsTheDelayAndRewindStartsOverUncounted() {
        start(AppConstants.backgroundDelay, 60);
        click(R.id.listen_play_pause);
        // 4 s covers the induction and the session, and then 30 s of the 60 s delay pass before
        // the pause.
        advance(4000 + 30000);
        click(R.id.listen_play_pause);
        // Ten minutes in pause leave the session started, so the delay does not run while paused.
        advance(600000);
        assertTrue(listen.isSessionStarted());
        click(R.id.listen_play_pause);
        // 30 s + 29 s is still inside the 60 s delay, so only the background sounds. The next 4 s
        // pass the end of the delay and the 3 s tail.
        advance(29000);
        assertEquals(Set.of(PURE), AudioHost.sounding());
        advance(4000);
        assertFalse(listen.isSessionStarted());
        assertEquals(1, App.getPrefs().getInt(AppConstants.sessionCount, 0));

        click(R.id.listen_play_pause);
        advance(3000);
        // Rewinding 3 s into a new play stops and resets the session without counting it: the
        // count stays at 1, and the next play starts again at the induction.
        click(R.id.listen_rewind);
        assertFalse(listen.isSessionStarted());
        assertTrue(AudioHost.sounding().isEmpty());
        click(R.id.listen_play_pause);
        assertEquals(Set.of(INDUCTION, PURE), AudioHost.sounding());
        assertEquals(1, App.getPrefs().getInt(AppConstants.sessionCount, 0));
    }

    @Test
    public void endOfSessionOpensRatingWhenDueAndShowsShareStripEveryNth() {
        // the served configuration asks for a rating at 3 sessions, the strip every 2
        start(AppConstants.sessionCount, 3, AppConstants.backgroundMusic, AppStrings.noneLabel);
        // Starting from 3, this session raises the count to 4, which opens ReviewActivity and
        // shows the share strip, since 4 is a multiple of 2.
        click(R.id.listen_play_pause);
        timeline(10000);
        assertEquals(4, App.getPrefs().getInt(AppConstants.sessionCount, 0));
        assertEquals(ReviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, listen.bannerView.getVisibility());

        click(R.id.listen_share_strip);
        assertEquals(ShareActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // a restart fetches the served rating count again; the next prompt waits 5 sessions
        App.getPrefs().edit().remove(AppConstants.configNumber).commit();
        home = TestHost.startHome();
        listen = home.listenFragment;
        assertEquals(3, App.getPrefs().getInt(AppConstants.ratingCount, 0));
        click(R.id.listen_play_pause);
        timeline(10000);
        assertEquals(5, App.getPrefs().getInt(AppConstants.sessionCount, 0));
        // At a count of 5 no review opens, and 5 is not a multiple of 2, so the strip is gone.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.GONE, listen.bannerView.getVisibility());

        // Setting the count to 8 makes this session the 9th, which is 4 + 5, where the next prompt
        // is due.
        App.getPrefs().edit().putInt(AppConstants.sessionCount, 8).commit();
        click(R.id.listen_play_pause);
        timeline(10000);
        assertEquals(ReviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newScreenTakesOverTheRunningSessionWhenTheServiceConnects() {
        start();
        click(R.id.listen_play_pause);
        advance(3000);
        AppState old = listen;
        // A second HomeActivity is built while the first one's session plays. Once the looper
        // runs, its fragment holds the session at track 2, and the old fragment no longer reports
        // it as started.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        listen = home.listenFragment;
        advance(0);

        assertEquals(2, listen.trackNumber);
        assertFalse(old.isSessionStarted());
        // 3 s in, about 1 s of the session track remains, followed by the 3 s background tail. The
        // takeover does not add a second count.
        assertEquals(Arrays.asList("hypnotic_session.m4a+pure_embrace.m4a 1s", "pure_embrace.m4a 3s"), timeline(10000));
        assertEquals(1, App.getPrefs().getInt(AppConstants.sessionCount, 0));
    }
}
