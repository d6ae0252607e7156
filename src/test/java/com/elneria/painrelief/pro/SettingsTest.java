package com.elneria.painrelief.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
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

import java.time.Duration;
import java.util.Arrays;

import CustomComponents.CustomViewBehind;
import CustomComponents.MySwitch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest {

    // rows of the settings list, without its header
    private static final int INSTRUCTIONS = 0, INDUCTION = 1, BACKGROUND = 2, BOOSTER = 3,
            AWAKEN = 4, DELAY = 5, PLAY_COUNT = 6, SHARING = 7;

    private HomeActivity home;
    private SettingsFragment settings;
    private final SharedPreferences prefs = App.getPrefs();

    /** Starts the app, stores the given purchase state and opens the Settings tab. */
    private void open(boolean purchased) {
        home = TestHost.startHome();
        prefs.edit().putBoolean(AppConstants.purchasedPrefKey, purchased).commit();
        home.findViewById(R.id.SettingTabLayout).performClick();
        advance(0);
        settings = home.settingsFragment.presenter;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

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

    /** Taps a row that opens a side menu, and waits until it shows. */
    private ListView openMenu(int position) {
        row(position).findViewById(R.id.settings_screen_item_cell_relativeLayout).performClick();
        advance(1000);
        return settings.getView().findViewById(R.id.side_screen_listView);
    }

    private void pick(ListView menu, int position) {
        menu.performItemClick(menu.getChildAt(position), position, 0);
        advance(500);
    }

    private boolean menuShowing() {
        View menu = settings.getView().findViewById(R.id.side_screen_listView);
        return menu != null && menu.isShown();
    }

    private DialogFragment prompt() {
        return (DialogFragment) settings.getFragmentManager().findFragmentByTag("100");
    }

    private void answer(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        advance(500);
    }

    private String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent unlockScreen() {
        Intent started = shadowOf(home).getNextStartedActivity();
        return started != null && UnlockActivity.class.getName().equals(started.getComponent().getClassName()) ? started : null;
    }

    private void play() {
        home.listenFragment.getView().findViewById(R.id.listen_play_pause).performClick();
        advance(100);
        assertTrue(home.listenFragment.isPlaying());
    }

    private boolean tracksHave(String track) {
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
        assertNull(home.settingsFragment.presenter);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("settingsbase"));
    }

    @Test
    public void instructionsSwitchStoresChoiceAndReachesListenTab() {
        open(true);
        assertTrue(tracksHave(AppConstants.instructionsTrack));
        toggle(INSTRUCTIONS).performClick();
        assertFalse(prefs.getBoolean(AppConstants.instructionsOn, true));
        assertFalse(tracksHave(AppConstants.instructionsTrack));
    }

    @Test
    public void boosterSwitchTurnsOnOnlyWithHeadphones() {
        open(true);
        toggle(BOOSTER).performClick();
        advance(500);
        assertEquals(AppStrings.headphonesRequiredMessage,
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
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
        assertTrue(toggle(SHARING).isChecked());
        toggle(SHARING).performClick();
        assertFalse(prefs.getBoolean(AppConstants.shareStripEnabled, true));
    }

    @Test
    public void inductionMenuStoresChoiceAndShowsItAfterClosing() {
        open(false);
        ListView menu = openMenu(INDUCTION);
        assertTrue(menuShowing());
        assertEquals(AppStrings.inductionLabel, ((TextView) settings.getView().findViewById(R.id.title_settings)).getText());
        pick(menu, 1);
        assertFalse(menuShowing());
        assertEquals(AppStrings.relaxingColorLabel, prefs.getString(AppConstants.inductionMusic, null));
        assertTrue(tracksHave(AppConstants.inductionBTrack));
        assertEquals(AppStrings.relaxingColorLabel.toUpperCase(), value(INDUCTION));
        assertEquals(AppStrings.settingsLabel, ((TextView) settings.getView().findViewById(R.id.title_settings)).getText());
    }

    @Test
    public void backgroundMenuStoresChoiceAndPreviewStopsWhenMenuCloses() {
        open(true);
        ListView menu = openMenu(BACKGROUND);
        menu.getChildAt(7).findViewById(R.id.front_layout).performClick();
        advance(100);
        assertEquals(AppStrings.presetRainName, prefs.getString(AppConstants.backgroundMusic, null));

        CustomViewBehind behind = (CustomViewBehind) ((View) menu.getParent()).getParent();
        menu.getChildAt(1).findViewById(R.id.bg_progress_playstop_button).performClick();
        advance(100);
        assertTrue(behind.player.isPlaying());
        assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.bg_progress_wheel).getVisibility());

        settings.getView().findViewById(R.id.settings_close).performClick();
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
        assertEquals(300, prefs.getInt(AppConstants.backgroundDelay, 0));
        assertEquals(AppStrings.duration5Minutes.toUpperCase(), value(DELAY));

        pick(openMenu(DELAY), 5);
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("time picker");
        NumberPicker hours = (NumberPicker) ((AlertDialog) picker.getDialog()).findViewById(android.R.id.custom).findViewWithTag(null);
        answer(picker, AlertDialog.BUTTON_POSITIVE);
    }
}
