/*
 * Robolectric tests that drive the app's settings screen through its real views. Each test starts
 * the app through TestHost, stores a purchase flag and taps the Settings tab. It then clicks rows,
 * side menus, switches and dialogs, and checks three things: the stored preferences, the labels
 * the rows show and the track list of the listen tab. The main looper is paused, so the helpers
 * move its clock by hand after each click to let menu slides, dialog fragments and posted clicks
 * run. The prefs field is the app's own store, so whatever a click writes can be read straight
 * back.
 */
package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import CustomComponents.CustomViewBehind;
import CustomComponents.MySwitch;

/**
 * The tall screen keeps the header and all eight rows laid out at once. row() needs this, because
 * a ListView only has children for the rows that are on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest {

    // rows of the settings list, without its header
    private static final int INSTRUCTIONS = 0, INDUCTION = 1, BACKGROUND = 2, BOOSTER = 3,
            AWAKEN = 4, DELAY = 5, PLAY_COUNT = 6, SHARING = 7;

    /**
     * Set by open() before any helper runs; every helper reads the views through these two fields.
     */
    private HomeActivity home;
    private SettingsFragment settings;
    /**
     * The app's own preference store, fetched once when the test object is built, so a test can
     * read what a click stored or seed state before a click.
     */
    private final SharedPreferences prefs = App.getPrefs();

    /** Starts the app, stores the given purchase state and opens the Settings tab. */
    private void open(boolean purchased) {
        // Storing the flag after start but before the tab opens means the settings screen reads it
        // when it builds its rows.
        home = TestHost.startHome();
        prefs.edit().putBoolean(AppConstants.purchasedPrefKey, purchased).commit();
        home.findViewById(R.id.SettingTabLayout).performClick();
        // Runs the queued fragment transaction, so settingsFragment.presenter exists when the next
        // line reads it.
        advance(0);
        settings = home.settingsFragment.presenter;
    }

    /**
     * idleFor moves the paused looper's clock forward and runs everything that falls due. With 0
     * it runs only the work that is already due.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The +1 skips the header child. Subtracting the first visible position turns an adapter
     * position into a child index, so DELAY (5) with nothing scrolled is child 6. A row that is
     * off screen gives null.
     */
    private View row(int position) {
        ListView list = settings.getView().findViewById(R.id.settings_listView);
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    private String value(int position) {
        return ((TextView) row(position).findViewById(R.id.settings_screen_item_value_textView)).getText().toString();
    }

    private MySwitch toggle(int position) {
        return row(position).findViewById(R.id.settings_screen_item_toggleSwtich);
    }

    /** The label that a switch shows (the platform draws textOn when checked). */
    private String shown(MySwitch toggle) {
        return (toggle.isChecked() ? toggle.getTextOn() : toggle.getTextOff()).toString();
    }

    /** Taps a view at a point, as a finger does. */
    private static void tap(View view, float x, float y) {
        // DOWN and UP at the same point, 50 ms apart, make a short tap and not a long press; x and
        // y are relative to the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view runs its click after ACTION_UP by posting it, so the looper has to run before the
        // effect shows.
        advance(100);
    }

    /** Taps a row that opens a side menu, and waits until it shows (and its swipe hint is over). */
    private ListView openMenu(int position) {
        // Clicks the row's cell and not the row, because the cell carries the click handler.
        row(position).findViewById(R.id.settings_screen_item_cell_relativeLayout).performClick();
        // Waits out the menu slide and the swipe hint. A shorter wait can leave the side list
        // unshown.
        advance(1500);
        return settings.getView().findViewById(R.id.side_screen_listView);
    }

    private void pick(ListView menu, int position) {
        // Passes the child at the same index, which assumes the menu is not scrolled. The 500 ms
        // wait lets the menu close after a choice.
        menu.performItemClick(menu.getChildAt(position), position, 0);
        advance(500);
    }

    private boolean menuShowing() {
        View menu = settings.getView().findViewById(R.id.side_screen_listView);
        // isShown also checks every ancestor, so a side list whose container has slid away counts
        // as not showing.
        return menu != null && menu.isShown();
    }

    private DialogFragment prompt() {
        // Commits the pending dialog transaction first. The lookup returns null if no prompt was
        // shown.
        advance(0);
        return (DialogFragment) settings.getFragmentManager().findFragmentByTag("100");
    }

    private void answer(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        advance(500);
    }

    private String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private boolean unlockScreenOpened() {
        // getNextStartedActivity consumes the intent it returns, so a second call with no new
        // start gives false.
        Intent started = shadowOf(home).getNextStartedActivity();
        return started != null && UnlockActivity.class.getName().equals(started.getComponent().getClassName());
    }

    private void play() {
        home.listenFragment.getView().findViewById(R.id.listen_play_pause).performClick();
        advance(100);
        // Fails right here if playback did not start, so later checks about restart prompts rest
        // on a real session.
        assertTrue(home.listenFragment.isPlaying());
    }

    private boolean tracksHave(String track) {
        // The listen tab rebuilds this array from the settings, so a membership check shows
        // whether a change reached playback.
        return Arrays.asList(home.listenFragment.tracks).contains(track);
    }

    @Test
    public void settingsTabShowsEveryRowAndCloseButtonClosesIt() {
        open(false);
        assertEquals(AppStrings.settingsLabel, ((TextView) settings.getView().findViewById(R.id.title_settings)).getText());
        assertTrue(toggle(INSTRUCTIONS).isChecked());
        assertEquals(AppStrings.tensionReleaseLabel.toUpperCase(), value(INDUCTION));
        assertEquals(AppStrings.presetPureEmbraceName.toUpperCase(), value(BACKGROUND));
        assertEquals(AppStrings.offLabel.toUpperCase(), value(AWAKEN));
        assertEquals(AppStrings.noneLabel.toUpperCase(), value(DELAY));
        assertEquals(AppStrings.numberOne.toUpperCase(), value(PLAY_COUNT));
        assertEquals(View.VISIBLE, row(SHARING).getVisibility());
        assertEquals(AppStrings.boosterDescription,
                ((TextView) row(BOOSTER).findViewById(R.id.settings_screen_item_detail_textView)).getText());

        settings.getView().findViewById(R.id.settings_close).performClick();
        advance(0);
        // Closing removes the fragment and clears the presenter, so a later reopen has to read the
        // new one.
        assertNull(home.settingsFragment.presenter);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("settingsbase"));

        // The tab is reopened after the close has had three seconds of looper time.
        advance(3000);
        home.findViewById(R.id.SettingTabLayout).performClick();
        advance(0);
        settings = home.settingsFragment.presenter;
        assertEquals(AppStrings.numberOne.toUpperCase(), value(PLAY_COUNT));
    }

    @Test
    public void instructionsSwitchStoresChoiceAndReachesListenTab() {
        open(true);
        assertTrue(tracksHave(AppConstants.instructionsTrack));
        assertEquals(AppStrings.onLabel.toUpperCase(), shown(toggle(INSTRUCTIONS)));
        // Not playing, so the switch stores at once with no prompt.
        toggle(INSTRUCTIONS).performClick();
        // Reading with the opposite default means this only passes if the key was really written.
        // The same pattern recurs below.
        assertFalse(prefs.getBoolean(AppConstants.instructionsOn, true));
        assertEquals(AppStrings.offLabel.toUpperCase(), shown(toggle(INSTRUCTIONS)));
        assertFalse(tracksHave(AppConstants.instructionsTrack));
    }

    @Test
    public void boosterSwitchTurnsOnOnlyWithHeadphones() {
        open(true);
        toggle(BOOSTER).performClick();
        // The refusal is an AlertDialog that needs the looper to show.
        advance(500);
        assertEquals(AppStrings.headphonesRequiredMessage,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(prefs.getBoolean(AppConstants.hypnoticEnabled, false));
        assertFalse(toggle(BOOSTER).isChecked());

        ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        toggle(BOOSTER).performClick();
        assertTrue(prefs.getBoolean(AppConstants.hypnoticEnabled, false));
        toggle(BOOSTER).performClick();
        assertFalse(prefs.getBoolean(AppConstants.hypnoticEnabled, true));
    }

    @Test
    public void sharingSwitchStoresChoice() {
        open(false);
        // Sharing is on by default and can be changed without a purchase.
        assertTrue(toggle(SHARING).isChecked());
        toggle(SHARING).performClick();
        assertFalse(prefs.getBoolean(AppConstants.shareStripEnabled, true));
    }

    @Test
    public void inductionMenuStoresChoiceAndShowsItAfterClosing() {
        open(false);
        ListView menu = openMenu(INDUCTION);
        assertTrue(menuShowing());
        // While the menu is open the screen title names the menu; it goes back to the settings
        // title after a choice.
        assertEquals(AppStrings.inductionLabel, ((TextView) settings.getView().findViewById(R.id.title_settings)).getText());
        pick(menu, 1);
        assertFalse(menuShowing());
        assertEquals(AppStrings.relaxingColorLabel, prefs.getString(AppConstants.inductionMusic, null));
        // The second entry switches the listen tab to the other induction track.
        assertTrue(tracksHave(AppConstants.inductionBTrack));
        assertEquals(AppStrings.relaxingColorLabel.toUpperCase(), value(INDUCTION));
        assertEquals(AppStrings.settingsLabel, ((TextView) settings.getView().findViewById(R.id.title_settings)).getText());
    }

    @Test
    public void backgroundMenuStoresChoiceAndPreviewStopsWhenMenuCloses() {
        open(true);
        ListView menu = openMenu(BACKGROUND);
        // the row's lower right corner, where the preview button waits behind the name
        View rain = menu.getChildAt(7);
        // A finger tap at this point selects the rain entry, so its name is stored as the
        // background.
        tap(rain, rain.getWidth() - 10, rain.getHeight() - 5);
        assertEquals(AppStrings.presetRainName, prefs.getString(AppConstants.backgroundMusic, null));

        // The side list sits two levels inside CustomViewBehind, which owns the preview player.
        CustomViewBehind behind = (CustomViewBehind) ((View) menu.getParent()).getParent();
        menu.getChildAt(1).findViewById(R.id.bg_progress_playstop_button).performClick();
        advance(100);
        assertTrue(behind.player.isPlaying());
        // The progress wheel shows on the row whose preview plays.
        assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.bg_progress_wheel).getVisibility());

        settings.getView().findViewById(R.id.settings_close).performClick();
        // Closing settings while a preview plays must also stop that preview.
        advance(500);
        assertFalse(menuShowing());
        assertFalse(behind.player.isPlaying());
        assertEquals(AppStrings.presetRainName.toUpperCase(), value(BACKGROUND));
    }

    @Test
    public void delayEndingMenuStoresFixedTimeOrPickedHours() {
        open(true);
        pick(openMenu(DELAY), 1);
        assertFalse(menuShowing());
        // The first delay entry stores 300, which the row shows as five minutes.
        assertEquals(300, prefs.getInt(AppConstants.backgroundDelay, 0));
        assertEquals(AppStrings.duration5Minutes.toUpperCase(), value(DELAY));

        // The sixth entry opens a dialog fragment tagged "time picker" in place of a fixed time.
        pick(openMenu(DELAY), 5);
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("time picker");
        ViewGroup custom = picker.getDialog().findViewById(android.R.id.custom);
        ((NumberPicker) custom.getChildAt(0)).setValue(3);
        answer(picker, AlertDialog.BUTTON_POSITIVE);
        assertFalse(menuShowing());
        // -1 marks a picked time, and the picked hours are stored under their own key; three hours
        // gives -1 and 3.
        assertEquals(-1, prefs.getInt(AppConstants.backgroundDelay, 0));
        assertEquals(3, prefs.getInt(AppConstants.backgroundDelayPicker, 0));
        assertEquals(AppStrings.duration3Hours.toUpperCase(), value(DELAY));
    }

    @Test
    public void playCountMenuStoresCountAndRepeatInduction() {
        open(true);
        // The track count for one run is taken before the change, so the checks below are relative
        // to it.
        int oneRun = home.listenFragment.tracks.length;
        pick(openMenu(PLAY_COUNT), 1);
        assertFalse(menuShowing());
        assertEquals(2, prefs.getInt(AppConstants.voiceLoop, 1));
        // nothing stored: the induction repeats, as the switch shows
        assertEquals(oneRun + 2, home.listenFragment.tracks.length);
        assertEquals(AppStrings.numberTwo.toUpperCase(), value(PLAY_COUNT));

        openMenu(PLAY_COUNT);
        View footer = settings.getView().findViewById(R.id.sideMenu_footerLayout);
        // The play count menu has a footer with the repeat switch, shown only while that menu is
        // open.
        assertTrue(footer.isShown());
        MySwitch repeat = footer.findViewById(R.id.sideMenu_repeatInductionToggleSwtich);
        assertTrue(repeat.isChecked());
        repeat.performClick();
        assertFalse(prefs.getBoolean(AppConstants.repeatInduction, true));
        // With repeat off, the second run adds one track, so n + 1.
        assertEquals(oneRun + 1, home.listenFragment.tracks.length);
    }

    @Test
    public void awakenMenuStoresSwitchAndPlaceAfterDelay() {
        open(true);
        ListView menu = openMenu(AWAKEN);
        // The third entry stores the awaken-after-ending choice and closes the menu.
        pick(menu, 2);
        assertTrue(prefs.getBoolean(AppConstants.awakenAfterEnding, false));
        assertFalse(menuShowing());

        menu = openMenu(AWAKEN);
        ((MySwitch) menu.getChildAt(0).findViewById(R.id.sideMenu_awakenswitch)).performClick();
        assertTrue(prefs.getBoolean(AppConstants.awakenOn, false));
        assertTrue(tracksHave(AppConstants.awakenTrack));
        settings.getView().findViewById(R.id.settings_close).performClick();
        advance(500);
        assertEquals(AppStrings.onLabel.toUpperCase(), value(AWAKEN));
    }

    @Test
    public void changingSettingDuringPlaybackAsksToStartOver() {
        open(true);
        // While a session plays, changing a setting only asks; nothing is stored until the answer.
        play();
        toggle(INSTRUCTIONS).performClick();
        DialogFragment prompt = prompt();
        assertEquals(AppStrings.audioInstructionsRestartNotice, message(prompt));
        // Still true here, because the change waits for the answer.
        assertTrue(prefs.getBoolean(AppConstants.instructionsOn, false));
        answer(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean(AppConstants.instructionsOn, true));
        // Confirming stores the change and ends the running session, so the next play uses the new
        // tracks.
        assertFalse(home.listenFragment.isSessionStarted());
        assertFalse(tracksHave(AppConstants.instructionsTrack));
    }

    @Test
    public void loopingConflictsWithAwakenAndDelayEnding() {
        open(true);
        // Seeds the two options that conflict with looping directly, with no clicks.
        prefs.edit().putBoolean(AppConstants.awakenOn, true).putInt(AppConstants.backgroundDelay, 300).commit();
        // The fourth play count entry is the endless loop.
        pick(openMenu(PLAY_COUNT), 3);
        DialogFragment prompt = prompt();
        assertEquals(AppStrings.loopConflictNotice, message(prompt));
        answer(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps both the old count and awaken, and leaves the menu open for the pick
        // below.
        assertEquals(1, prefs.getInt(AppConstants.voiceLoop, 1));
        assertTrue(prefs.getBoolean(AppConstants.awakenOn, false));

        pick(settings.getView().<ListView>findViewById(R.id.side_screen_listView), 3);
        answer(prompt(), AlertDialog.BUTTON_POSITIVE);
        // Confirming stores -1 as the loop count and clears awaken and the delay, so the three
        // never hold together.
        assertEquals(-1, prefs.getInt(AppConstants.voiceLoop, 0));
        assertFalse(prefs.getBoolean(AppConstants.awakenOn, true));
        assertEquals(0, prefs.getInt(AppConstants.backgroundDelay, -2));
        assertTrue(home.listenFragment.looping);
        assertEquals(AppStrings.loopLabel.toUpperCase(), value(PLAY_COUNT));
        assertEquals(AppStrings.offLabel.toUpperCase(), value(AWAKEN));

        // a delay, or awaken, chosen while looping asks first and ends the loop
        pick(openMenu(DELAY), 2);
        prompt = prompt();
        assertEquals(AppStrings.delayEndingLoopConflictNotice, message(prompt));
        answer(prompt, AlertDialog.BUTTON_POSITIVE);
        // The third delay entry stores 600, and accepting it sets the count back to a single run.
        assertEquals(600, prefs.getInt(AppConstants.backgroundDelay, 0));
        assertEquals(1, prefs.getInt(AppConstants.voiceLoop, 0));
        assertFalse(home.listenFragment.looping);

        // Seeds looping directly so that turning awaken on meets the conflict.
        prefs.edit().putInt(AppConstants.voiceLoop, -1).commit();
        MySwitch awaken = openMenu(AWAKEN).getChildAt(0).findViewById(R.id.sideMenu_awakenswitch);
        awaken.performClick();
        prompt = prompt();
        assertEquals(AppStrings.awakenEndLoopConflictNotice, message(prompt));
        answer(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Declining puts the switch back off.
        assertFalse(awaken.isChecked());
        awaken.performClick();
        answer(prompt(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(AppConstants.awakenOn, false));
        assertEquals(1, prefs.getInt(AppConstants.voiceLoop, 0));
    }

    @Test
    public void paidOptionsOpenUnlockScreenUntilRestoreFindsThePurchase() {
        // Restore is hidden when this static flag is set, and it is shared by every test in the
        // JVM, so the finally block sets it back.
        AppStrings.hideRestoreOption = 0;
        try {
            open(false);
            // A paid delay entry picked without a purchase closes the menu and opens the unlock
            // screen; nothing is stored.
            pick(openMenu(DELAY), 1);
            assertFalse(menuShowing());
            assertTrue(unlockScreenOpened());
            assertEquals(0, prefs.getInt(AppConstants.backgroundDelay, 0));

            ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
            // Even with headphones, the booster without a purchase goes to the unlock screen and
            // stays off.
            toggle(BOOSTER).performClick();
            advance(500);
            assertTrue(unlockScreenOpened());
            assertFalse(toggle(BOOSTER).isChecked());
            assertFalse(prefs.getBoolean(AppConstants.hypnoticEnabled, false));

            // bought in the store: Restore finds it, and the booster that asked for it turns on
            PlayStoreService.ownItemForTest(home, AppStrings.emptyPlaceholderA);
            View restore = settings.getView().findViewById(R.id.settings_restoreButton);
            assertTrue(restore.isShown());
            restore.performClick();
            // The store answers through later looper work, so this polls in 50 ms steps for at
            // most 100 rounds, five seconds of looper time, until the purchase flag is stored.
            for (int i = 0; i < 100 && !prefs.getBoolean(AppConstants.purchasedPrefKey, false); i++) {
                advance(50);
            }
            advance(500);
            assertTrue(prefs.getBoolean(AppConstants.purchasedPrefKey, false));
            // The booster that asked for the purchase turns on once the restore finds it.
            assertTrue(prefs.getBoolean(AppConstants.hypnoticEnabled, false));
            assertTrue(toggle(BOOSTER).isChecked());
        } finally {
            AppStrings.hideRestoreOption = 1;
        }
    }

    @Test
    public void previewDuringPlaybackAsksToStartOver() {
        open(true);
        play();
        ListView menu = openMenu(BACKGROUND);
        // Starting a preview while a session plays asks first.
        menu.getChildAt(1).findViewById(R.id.bg_progress_playstop_button).performClick();
        DialogFragment prompt = prompt();
        assertEquals(AppStrings.backgroundPreviewRestartNotice, message(prompt));
        // The session is still running until the prompt is answered.
        assertTrue(home.listenFragment.isSessionStarted());
        answer(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(home.listenFragment.isSessionStarted());
        // the menu stays open, so the confirmed preview sounds
        assertTrue(menuShowing());
        assertTrue(((CustomViewBehind) ((View) menu.getParent()).getParent()).player.isPlaying());
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void collapsedSharingRowHidesNoOtherRowAfterScrolling() {
        open(true);
        // 0 collapses the sharing row, which is the case under test.
        prefs.edit().putInt(AppConstants.toShowShareSwitch, 0).commit();
        ListView list = settings.getView().findViewById(R.id.settings_listView);
        // down to the end and back, so rows are reused for other positions
        for (int i = 0; i < 20; i++) list.scrollListBy(40);
        for (int i = 0; i < 20; i++) list.scrollListBy(-40);
        advance(100);
        // Starts at child 1, skipping the first child as row() does. Each other child must be
        // visible and more than 1 px tall, so no reused view keeps the collapsed state.
        for (int i = 1; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
            assertTrue(list.getChildAt(i).getHeight() > 1);
        }
    }
}
