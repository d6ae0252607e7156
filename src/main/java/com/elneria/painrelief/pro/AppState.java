/*
 * Builds the Listen screen and runs a session through the ServicePlayer's three players:
 * getPlayButtonComponent carries the voice tracks, getPauseComponent the looping background and
 * getStopComponent the booster. loadState must run first; until it sets the service, play taps do
 * nothing. togglePlayPause starts, pauses or resumes a session. Each voice track's completion goes
 * to onTrackCompleted, which picks the next track, a loop pass, the delay ending or the background
 * fade-out. Fades, the delay and the progress refresh are all runnables on one main-thread
 * handler, so a pause empties the handler and rearm posts them again.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import CustomComponents.AudioPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * The Listen tab. A session plays its voice tracks in turn (instructions, induction, hypnotic
 * session and its repeats, awaken) over a looping background sound and the booster, as the stored
 * settings say. The players live in ServicePlayer, so a session goes on while the activity is in
 * the background; this fragment steps it along on the main thread.
 */
public class AppState extends Fragment {

    /**
     * A fade changes the volume once every 50 ms, so a fade of 2 seconds takes 40 steps.
     */
    private static final long FADE_STEP = 50;
    private static final long PROGRESS_STEP = 1000;

    /** The voice tracks of the session in play order; trackNumber is the 1-based one playing. */
    public String[] tracks = new String[0];
    /**
     * 0 when no session runs; playTrack sets it before reading tracks[number - 1].
     */
    public int trackNumber;
    /** Play count is loop: the session part repeats until the user stops. */
    public boolean looping;
    /** A looping session is counted once: true after its first pass has ended. */
    public boolean loopFinished;
    /** The share strip, shown after a session every showSharingStripEvery sessions. */
    public View bannerView;

    /**
     * Every fade, delay and progress runnable goes through this handler, so
     * removeCallbacksAndMessages(null) stops them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until loadState; togglePlayPause ignores taps until then.
     */
    private ServicePlayer service;

    private boolean awakenAfterEnding;
    private long delayMillis;
    private boolean boosterOn;

    /**
     * 0-based index of the first track that repeats; a loop pass restarts with
     * playTrack(repeatFrom + 1).
     */
    private int repeatFrom;
    private boolean sessionStarted;
    private boolean paused;
    private boolean autoPaused;
    /**
     * True from playTrack until that track completes; resume restarts the voice player only then,
     * not during the delay.
     */
    private boolean voiceOn;
    private boolean backgroundStarted;
    private boolean backgroundEnded;
    private boolean inDelay;
    private boolean delayDone;
    /**
     * While the delay runs, delayEnd is its deadline on the uptime clock; after a pause, delayLeft
     * holds the time still to wait.
     */
    private long delayLeft;
    private long delayEnd;
    /**
     * The background volume last set, even with no background player, so a fade-out starts from it
     * and a newly loaded background takes it.
     */
    private float level;
    /**
     * The fade in progress, or null; applyVolumes leaves the background volume alone while one
     * runs.
     */
    private Fade fade;

    /**
     * One listener object, so loadState can hand it to a voice player that another instance of
     * this fragment set up; AudioPlayer only calls it for tracks that do not loop.
     */
    private final AudioPlayer.CompletionListener trackEnd = new AudioPlayer.CompletionListener() {
        @Override
        public void onCompletion(AudioPlayer player) {
            onTrackCompleted();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_listen_fragment, container, false);
        HomeActivity home = (HomeActivity) getActivity();

        TextView titleLabel = rootView.findViewById(R.id.title_listen);
        titleLabel.setTypeface(home.typefaceThin);
        titleLabel.setText(AppStrings.appName);
        ((TextView) rootView.findViewById(R.id.listen_loop_banner)).setText(AppStrings.loopVoiceBanner);
        ((TextView) rootView.findViewById(R.id.listen_voice_label)).setText(AppStrings.voiceBadge);
        ((TextView) rootView.findViewById(R.id.listen_background_label)).setText(AppStrings.backgroundBadge);

        rootView.findViewById(R.id.listen_play_pause).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Play Button Clicked");
                // A tap starts, pauses or resumes; it also clears autoPaused, since the user has
                // now chosen the state.
                togglePlayPause();
                autoPaused = false;
                updateViews();
            }
        });

        Button rewindButton = rootView.findViewById(R.id.listen_rewind);
        rewindButton.setText(AppStrings.rewindToBeginningLabel);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Rewind Button Clicked");
                // Stops the session, so the next play starts from track 1 with the stored
                // settings.
                reloadSettings();
            }
        });

        bindVolume((SeekBar) rootView.findViewById(R.id.listen_voice_volume), AppConstants.voiceVolume);
        bindVolume((SeekBar) rootView.findViewById(R.id.listen_background_volume), AppConstants.backgroundVolume);

        bannerView = rootView.findViewById(R.id.listen_share_strip);
        ((TextView) bannerView).setText(AppStrings.shareWithFriendsLabel);
        bannerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Share Strip Clicked");
                // Hidden at once, without a fade, before the share screen opens.
                setBannerVisible(false, 0);
                ((HomeActivity) getActivity()).openShareScreen();
            }
        });

        bindButtons(rootView);
        // A recreated view keeps the running session's track list and settings; only an idle
        // fragment reads them again.
        if (!sessionStarted) {
            readSettings();
        }
        updateViews(rootView);
        return rootView;
    }

    /** The header buttons, with the rules of the Instructions tab. */
    public void bindButtons(View rootView) {
        final HomeActivity homeActivity = (HomeActivity) getActivity();
        // The activity's own preferences; App.getPrefs opens the same file.
        final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        final boolean purchased = prefs.getBoolean(AppConstants.purchasedPrefKey, false);

        ImageButton leftButton = rootView.findViewById(R.id.unlockImageButton);
        // The star shows once the stored session count reaches showSharingStarAfter: with 3 it
        // appears from the third session, and 0 never shows it. Without a purchase the visibility
        // is left as the layout has it.
        if (purchased) {
            int showSharingStarAfter = prefs.getInt(AppConstants.showSharingStarAfter, 0);
            int sessionCount = prefs.getInt(AppConstants.sessionCount, 0);
            if (showSharingStarAfter > 0 && showSharingStarAfter <= sessionCount) {
                leftButton.setImageResource(R.drawable.listen_star_symbol);
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // purchased is read when the buttons are bound; refreshContent binds them again
                // after a purchase.
                if (purchased) {
                    Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Rate Button Clicked");
                    homeActivity.openReviewScreen();
                } else {
                    Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Lock Button Clicked");
                    homeActivity.showUnlockScreen(false);
                }
            }
        });

        ((ImageButton) rootView.findViewById(R.id.shareImageButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Listen Screen Clicks", "Share Button Clicked");
                homeActivity.openShareScreen();
            }
        });
    }

    private void bindVolume(SeekBar slider, final String key) {
        // The slider runs 0 to 100 against a volume of 0 to 1: a stored 0.35 shows as 35.
        slider.setProgress(Math.round(getVolume(key) * 100));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's moves are stored; the setProgress above is not written back.
                if (!fromUser) {
                    return;
                }
                // Stored first, so applyVolumes reads the new value.
                App.getPrefs().edit().putFloat(key, progress / 100f).apply();
                applyVolumes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private float getVolume(String key) {
        return App.getPrefs().getFloat(key, AppConstants.fullVolume);
    }

    public float getBackgroundVolume() {
        return getVolume(AppConstants.backgroundVolume);
    }

    /**
     * The voice and the booster both take the voice volume. The background takes its volume only
     * while it sounds and no fade runs; otherwise a fade would be overridden or a silent
     * background would jump up.
     */
    private void applyVolumes() {
        if (service == null) {
            return;
        }
        float voice = getVolume(AppConstants.voiceVolume);
        if (service.getPlayButtonComponent() != null) {
            service.getPlayButtonComponent().setVolume(voice, voice);
        }
        if (service.getStopComponent() != null) {
            service.getStopComponent().setVolume(voice, voice);
        }
        if (fade == null && backgroundStarted && !backgroundEnded) {
            setLevel(getBackgroundVolume());
        }
    }

    /**
     * The level is kept even without a background player, for a player loaded later.
     */
    private void setLevel(float volume) {
        level = volume;
        if (service.getPauseComponent() != null) {
            service.getPauseComponent().setVolume(volume, volume);
        }
    }

    /** Takes over the players and the session the service already holds when it connects. */
    public void loadState() {
        // Another instance of this fragment, such as one from before a configuration change, may
        // still drive a session; this one takes it over and the old one is stopped from touching
        // the players.
        service = ((HomeActivity) getActivity()).getServicePlayer();
        AppState previous = service.getPlayerController();
        if (previous != null && previous != this && previous.sessionStarted) {
            // Emptying the old handler and clearing its flag stop its fade, delay and progress
            // runnables from acting on the shared players.
            previous.handler.removeCallbacksAndMessages(null);
            previous.sessionStarted = false;
            service.cancelTimers();
            tracks = previous.tracks;
            trackNumber = previous.trackNumber;
            loopFinished = previous.loopFinished;
            repeatFrom = previous.repeatFrom;
            sessionStarted = true;
            paused = previous.paused;
            autoPaused = previous.autoPaused;
            voiceOn = previous.voiceOn;
            backgroundStarted = previous.backgroundStarted;
            backgroundEnded = previous.backgroundEnded;
            inDelay = previous.inDelay;
            delayDone = previous.delayDone;
            // A running delay is measured again: with delayEnd at 90 000 and now at 60 000, 30 000
            // ms are left. A paused one keeps its saved delayLeft.
            delayLeft = previous.inDelay && !previous.paused ? Math.max(0, previous.delayEnd - SystemClock.uptimeMillis()) : previous.delayLeft;
            level = previous.level;
            // A copy with the same elapsed time, so the fade goes on where it was, but on this
            // fragment's handler and level.
            fade = previous.fade == null ? null : new Fade(previous.fade);
            // With sessionStarted already true this keeps the track list and takes only the loop,
            // delay and booster settings.
            readSettings();
            if (service.getPlayButtonComponent() != null) {
                // Later completions of the voice player now step this fragment's session.
                service.getPlayButtonComponent().setListener(trackEnd);
            }
            if (!paused) {
                rearm();
            }
        } else if (!sessionStarted) {
            readSettings();
        }
        updateViews();
    }

    /** Reads the stored settings; the track list too unless a session is running. */
    private void readSettings() {
        // Example: play count 3, instructions on, induction repeated, awaken on gives
        // instructions, induction, session, induction, session, induction, session, awaken, with
        // repeatFrom 1. A play count of -1 builds instructions, induction, session without awaken
        // and loops from track 2.
        SharedPreferences prefs = App.getPrefs();
        int playCount = prefs.getInt(AppConstants.voiceLoop, 1);
        looping = playCount == -1;
        int plays = Math.max(1, playCount);
        awakenAfterEnding = prefs.getBoolean(AppConstants.awakenAfterEnding, false);
        int delay = prefs.getInt(AppConstants.backgroundDelay, 0);
        // -1 takes whole hours from the picker: 2 gives 7200 seconds, 7 200 000 ms; any other
        // value counts as seconds.
        if (delay == -1) {
            delay = prefs.getInt(AppConstants.backgroundDelayPicker, 0) * 3600;
        }
        delayMillis = delay * 1000L;
        boosterOn = prefs.getBoolean(AppConstants.purchasedPrefKey, false) && prefs.getBoolean(AppConstants.hypnoticEnabled, false);
        // A change of induction or play count during a session takes effect at the next session.
        if (sessionStarted) {
            return;
        }

        // Induction and session are always added, so a built list never has fewer than two tracks.
        List<String> list = new ArrayList<String>();
        if (prefs.getBoolean(AppConstants.instructionsOn, true)) {
            list.add(AppConstants.instructionsTrack);
        }
        String induction = prefs.getString(AppConstants.inductionVal, AppConstants.inductionATrack);
        boolean repeatInduction = prefs.getBoolean(AppConstants.repeatInduction, true);
        list.add(induction);
        list.add(AppConstants.hypnoticSessionTrack);
        // With the induction repeated, the repeat starts at the induction, one track before the
        // session.
        repeatFrom = list.size() - (repeatInduction ? 2 : 1);
        for (int i = 1; i < plays; i++) {
            if (repeatInduction) {
                list.add(induction);
            }
            list.add(AppConstants.hypnoticSessionTrack);
        }
        if (prefs.getBoolean(AppConstants.awakenOn, true) && !looping) {
            list.add(AppConstants.awakenTrack);
        }
        tracks = list.toArray(new String[0]);
    }

    /** Takes the stored settings for the next play without stopping a running session. */
    public void applySettings() {
        readSettings();
        updateViews();
    }

    /** Stops a running session and starts over with the stored settings. */
    public void reloadSettings() {
        stopSession();
        readSettings();
        updateViews();
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public void setAutoPaused(boolean autoPaused) {
        this.autoPaused = autoPaused;
    }

    public void togglePlayPause() {
        if (service == null) {
            return;
        }
        if (!sessionStarted) {
            startSession();
        } else if (paused) {
            resume();
        } else {
            pause();
        }
    }

    /**
     * The order matters: readSettings builds the list only while sessionStarted is false, while
     * prepareBooster and loadBackgroundMusic return unless it is true, and playTrack(1) needs both
     * players in place to start them.
     */
    private void startSession() {
        stopSession();
        readSettings();
        sessionStarted = true;
        loopFinished = false;
        prepareBooster();
        loadBackgroundMusic();
        playTrack(1);
        startProgress();
        notifyService();
    }

    private void playTrack(int number) {
        trackNumber = number;
        String track = tracks[number - 1];
        // The voice player is made once and reused; load replaces its track.
        AudioPlayer voice = service.getPlayButtonComponent();
        if (voice == null) {
            voice = new AudioPlayer(App.getContext());
            service.setPlayButtonComponent(voice);
        }
        voice.setListener(trackEnd);
        voice.load(App.getContext(), track);
        voice.prepare();
        float volume = getVolume(AppConstants.voiceVolume);
        voice.setVolume(volume, volume);
        voiceOn = true;
        voice.play();
        // Resumes the booster that onTrackCompleted paused between tracks.
        startBooster();
        // the background comes in with the induction
        if (!backgroundStarted && !AppConstants.instructionsTrack.equals(track)) {
            backgroundStarted = true;
            // The background starts silent and fades up to its stored volume. With instructions
            // off this happens on track 1.
            setLevel(0f);
            if (service.getPauseComponent() != null) {
                service.getPauseComponent().play();
            }
            fade = new Fade(0f, getBackgroundVolume(), AppConstants.fadeInSeconds, false);
            handler.post(fade);
        }
        updateViews();
    }

    /**
     * Example with 8 tracks whose last is awaken: after track 7, with awakenAfterEnding and a
     * delay, the delay runs first, the background fades out and then afterBackground plays track
     * 8. A looping session counts itself after its first full pass and goes on. A session that
     * does not loop waits out a delay if set, then fades the background and ends.
     */
    private void onTrackCompleted() {
        voiceOn = false;
        if (service.getStopComponent() != null) {
            // The booster pauses with the voice and comes back with the next track.
            service.getStopComponent().pause();
        }
        if (trackNumber < tracks.length) {
            boolean awakenNext = trackNumber == tracks.length - 1 && AppConstants.awakenTrack.equals(tracks[trackNumber]);
            if (awakenNext && awakenAfterEnding && delayMillis > 0 && !delayDone) {
                startDelay();
            } else {
                playTrack(trackNumber + 1);
            }
        } else if (looping) {
            if (!loopFinished) {
                loopFinished = true;
                countSession();
            }
            playTrack(repeatFrom + 1);
        } else if (delayMillis > 0 && !delayDone) {
            startDelay();
        } else {
            endBackground();
        }
    }

    /** The delay ending: the background plays on for delayMillis after the voice. */
    private void startDelay() {
        inDelay = true;
        delayLeft = delayMillis;
        armDelay();
        updateViews();
    }

    /**
     * A new StateListener each time, registered with the service so it can cancel it. The deadline
     * uses uptimeMillis, the same clock as postDelayed.
     */
    private void armDelay() {
        StateListener listener = new StateListener();
        service.setStateListener(listener);
        delayEnd = SystemClock.uptimeMillis() + delayLeft;
        handler.postDelayed(listener, delayLeft);
    }

    /** The background fades out; then awaken plays if it waits for the delay, or the session ends. */
    private void endBackground() {
        // With the background already faded, or with none loaded, the session moves on at once.
        if (backgroundEnded || service.getPauseComponent() == null) {
            afterBackground();
            return;
        }
        if (fade != null) {
            // A fade-in still running is dropped and the fade-out starts from its level: at 0.4,
            // it fades from 0.4 to 0.
            handler.removeCallbacks(fade);
        }
        fade = new Fade(level, 0f, AppConstants.fadeOutSeconds, true);
        handler.post(fade);
    }

    /**
     * The background is paused, not released. Then either the awaken track that waited for the
     * delay plays, or the session is stopped and counted.
     */
    private void afterBackground() {
        backgroundEnded = true;
        if (service.getPauseComponent() != null) {
            service.getPauseComponent().pause();
        }
        if (trackNumber < tracks.length) {
            playTrack(trackNumber + 1);
        } else {
            // Stopped before it is counted, so a rating screen opened by countSession finds no
            // session running.
            stopSession();
            countSession();
        }
    }

    private void pause() {
        if (!sessionStarted || paused) {
            return;
        }
        paused = true;
        AudioPlayer[] players = {service.getPlayButtonComponent(), service.getPauseComponent(), service.getStopComponent()};
        for (AudioPlayer player : players) {
            if (player != null) {
                player.pause();
            }
        }
        if (inDelay) {
            // Example: with delayEnd at 100 000 and now at 40 000, 60 000 ms are kept for resume.
            delayLeft = Math.max(0, delayEnd - SystemClock.uptimeMillis());
        }
        // The fade, the delay and the progress refresh all stop here; the Fade object keeps its
        // elapsed time for rearm.
        handler.removeCallbacksAndMessages(null);
        service.cancelTimers();
        notifyService();
        updateViews();
    }

    private void resume() {
        if (!sessionStarted || !paused) {
            return;
        }
        paused = false;
        // Only a track in progress is restarted; during the delay the voice stays silent.
        if (voiceOn && service.getPlayButtonComponent() != null) {
            service.getPlayButtonComponent().play();
            startBooster();
        }
        if (backgroundStarted && !backgroundEnded && service.getPauseComponent() != null) {
            service.getPauseComponent().play();
        }
        rearm();
        notifyService();
        updateViews();
    }

    /** Schedules again what a pause or a takeover stopped: the delay, a fade and the progress. */
    private void rearm() {
        if (inDelay) {
            armDelay();
        }
        if (fade != null) {
            // Fade.run adds a step before it sets the level, so a resumed fade moves one step at
            // once.
            handler.post(fade);
        }
        startProgress();
    }

    /** Plays a newly loaded background sound where the running session has one sounding. */
    public void resumePlayback() {
        // loadBackgroundMusic loads without playing, so a background changed mid-session starts
        // here, and only where one should be heard.
        if (sessionStarted && !paused && backgroundStarted && !backgroundEnded && service.getPauseComponent() != null) {
            service.getPauseComponent().play();
        }
    }

    private void stopSession() {
        // Emptied first, so no fade or delay runs after the players are released below.
        handler.removeCallbacksAndMessages(null);
        fade = null;
        if (service != null) {
            service.cancelTimers();
            service.releaseComponents();
        }
        sessionStarted = false;
        paused = false;
        autoPaused = false;
        trackNumber = 0;
        voiceOn = false;
        backgroundStarted = false;
        backgroundEnded = false;
        inDelay = false;
        delayDone = false;
        level = 0f;
        notifyService();
        updateViews();
    }

    /** A completed session: counted, then the rating screen or the share strip when due. */
    private void countSession() {
        SharedPreferences prefs = App.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        int count = prefs.getInt(AppConstants.sessionCount, 0) + 1;
        editor.putInt(AppConstants.sessionCount, count);
        int ratingCount = prefs.getInt(AppConstants.ratingCount, 0);
        boolean rate = prefs.getInt(AppConstants.nativeRatingEnable, 0) == 1 && count >= ratingCount
                && count >= prefs.getInt(AppConstants.ratingTryAgainSessionEnd, 0);
        if (rate) {
            editor.putInt(AppConstants.ratingTryAgainSessionEnd, count + prefs.getInt(AppConstants.ratingTryAgainAfter, 0));
        }
        editor.apply();
        int every = prefs.getInt(AppConstants.showSharingStripEvery, 0);
        if (prefs.getBoolean(AppConstants.shareStripEnabled, true) && every > 0 && count % every == 0) {
            setBannerVisible(true, 500);
        }
        // The fragment may already be detached when the last track ends.
        if (rate && getActivity() != null) {
            ((HomeActivity) getActivity()).openRateScreen();
        }
    }

    public void stopBackgroundMusic() {
        if (service != null && service.getPauseComponent() != null) {
            // Released and cleared, so loadBackgroundMusic makes a new player.
            service.getPauseComponent().release();
            service.setPauseComponent(null);
        }
    }

    /** Loads the stored background sound into the service for the running session; None loads none. */
    public void loadBackgroundMusic() {
        // Loads at the current level without starting it; playTrack or resumePlayback start it. No
        // session means nothing is loaded.
        if (service == null || !sessionStarted) {
            return;
        }
        stopBackgroundMusic();
        String file = Analytics.trackFileName(App.getPrefs().getString(AppConstants.backgroundMusic, AppStrings.presetPureEmbraceName));
        if (file == null) {
            return;
        }
        AudioPlayer background = new AudioPlayer(App.getContext());
        background.load(App.getContext(), file);
        background.setLooping(true);
        background.prepare();
        background.setVolume(level, level);
        service.setPauseComponent(background);
    }

    /** Loads the booster for the running session when it is on. */
    public void prepareBooster() {
        // Reads the setting first and releases the booster when it is off, then makes it only if
        // none exists. It does not start it; startBooster does.
        onBoosterSettingChanged();
        if (service == null || !sessionStarted || !boosterOn || service.getStopComponent() != null) {
            return;
        }
        AudioPlayer booster = new AudioPlayer(App.getContext());
        booster.load(App.getContext(), AppConstants.hypnoticBoosterTrack);
        booster.setLooping(true);
        booster.prepare();
        float volume = getVolume(AppConstants.voiceVolume);
        booster.setVolume(volume, volume);
        service.setStopComponent(booster);
    }

    /** The booster plays along with the voice. */
    public void startBooster() {
        // The booster sounds only under a voice track that plays.
        if (service != null && boosterOn && voiceOn && !paused && service.getStopComponent() != null) {
            service.getStopComponent().play();
        }
    }

    public void onBoosterSettingChanged() {
        SharedPreferences prefs = App.getPrefs();
        boosterOn = prefs.getBoolean(AppConstants.purchasedPrefKey, false) && prefs.getBoolean(AppConstants.hypnoticEnabled, false);
        if (!boosterOn && service != null && service.getStopComponent() != null) {
            service.getStopComponent().release();
            service.setStopComponent(null);
        }
    }

    /** Rebinds what depends on the purchase: the header and the booster. */
    public void refreshContent() {
        if (getView() != null) {
            bindButtons(getView());
        }
        // After a purchase, the booster is loaded and joins a voice track that is already playing.
        prepareBooster();
        startBooster();
    }

    /** Once after an unlock: tells about the booster. */
    public void showPromo() {
        App.getPrefs().edit().putBoolean(AppConstants.applyInstructions, true).apply();
        new AlertDialog.Builder(getActivity())
                .setTitle(AppStrings.boosterTitle)
                .setMessage(AppStrings.boosterDescription)
                .setPositiveButton(AppStrings.okLabel, null)
                .show();
    }

    /** Shows or hides the share strip, fading over duration milliseconds (0: at once). */
    public void setBannerVisible(boolean visible, int duration) {
        if (bannerView == null) {
            return;
        }
        // A running animation is cancelled and alpha reset, so a hide during a show starts from
        // full opacity.
        bannerView.animate().cancel();
        bannerView.setAlpha(1f);
        if (visible) {
            bannerView.setVisibility(View.VISIBLE);
            if (duration > 0) {
                bannerView.setAlpha(0f);
                bannerView.animate().alpha(1f).setDuration(duration);
            }
        } else if (duration > 0) {
            // The view fades out and only then leaves the layout.
            bannerView.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                public void run() {
                    bannerView.setVisibility(View.GONE);
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    public void updateViews() {
        if (getView() != null) {
            updateViews(getView());
        }
    }

    private void updateViews(View rootView) {
        boolean running = sessionStarted && !paused;
        ((ImageButton) rootView.findViewById(R.id.listen_play_pause)).setImageResource(running ? R.drawable.icn_notification_pause_normal : R.drawable.circle_play);
        rootView.findViewById(R.id.listen_loop_banner).setVisibility(looping ? View.VISIBLE : View.GONE);
        ((ProgressBar) rootView.findViewById(R.id.listen_progress)).setProgress(sessionProgress());
    }

    /** Thousandths of the voice tracks played. */
    private int sessionProgress() {
        if (!sessionStarted || tracks.length == 0) {
            return 0;
        }
        // Example: 8 tracks with track 3 half played gives 2.5 done, 1000 * 2.5 / 8 = 312.5, shown
        // as 313. During the delay the last track counts whole: 7 of 8 gives 875.
        float done = voiceOn ? trackNumber - 1 : trackNumber;
        AudioPlayer voice = service.getPlayButtonComponent();
        if (voiceOn && voice != null && voice.getDuration() > 0) {
            done += voice.getPosition() / (float) voice.getDuration();
        }
        return Math.round(1000 * done / tracks.length);
    }

    private void startProgress() {
        // The old progress loop is cancelled first, so only one runs.
        service.cancelProgressTimer();
        ProgressListener listener = new ProgressListener();
        service.setProgressListener(listener);
        handler.post(listener);
    }

    /** Lets the notification show the play/pause state. */
    private void notifyService() {
        // The broadcast is limited to this app's package.
        Intent update = new Intent(ServicePlayer.getUpdateAction());
        update.setPackage(App.getContext().getPackageName());
        App.getContext().sendBroadcast(update);
    }

    /** Ends the delay ending; runs on the main thread, and the service can cancel it. */
    public class StateListener extends TimerTask {

        @Override
        public void run() {
            inDelay = false;
            // delayDone keeps onTrackCompleted from starting the delay again when the fade-out has
            // ended.
            delayDone = true;
            endBackground();
        }

        @Override
        public boolean cancel() {
            handler.removeCallbacks(this);
            return super.cancel();
        }
    }

    /** Shows the session's progress every second while it plays. */
    public class ProgressListener extends TimerTask {

        @Override
        public void run() {
            updateViews();
            // Posts itself again each second until cancelled or until the handler is emptied.
            handler.postDelayed(this, PROGRESS_STEP);
        }

        @Override
        public boolean cancel() {
            handler.removeCallbacks(this);
            return super.cancel();
        }
    }

    /** Moves the background volume in steps; a fade-out ends the background. */
    private class Fade implements Runnable {

        private final float from;
        private final float to;
        private final long length;
        private final boolean fadeOut;
        private long elapsed;

        Fade(float from, float to, float seconds, boolean fadeOut) {
            this.from = from;
            this.to = to;
            // Kept in milliseconds; the copy constructor turns it back into seconds.
            this.length = (long) (seconds * 1000);
            this.fadeOut = fadeOut;
        }

        Fade(Fade other) {
            this(other.from, other.to, other.length / 1000f, other.fadeOut);
            elapsed = other.elapsed;
        }

        @Override
        public void run() {
            elapsed = Math.min(length, elapsed + FADE_STEP);
            // A length of 0 sets the target at once and avoids a division by zero.
            setLevel(length == 0 ? to : from + (to - from) * elapsed / length);
            if (elapsed < length) {
                handler.postDelayed(this, FADE_STEP);
                return;
            }
            // Cleared before afterBackground, so once a fade-in ends applyVolumes sets the
            // background volume again.
            fade = null;
            if (fadeOut) {
                afterBackground();
            }
        }
    }

}
