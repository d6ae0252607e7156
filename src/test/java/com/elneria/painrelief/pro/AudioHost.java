package com.elneria.painrelief.pro;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The host's part of playback under Robolectric: its MediaPlayer plays nothing and needs each data
 * source's length. AudioPlayer plays an asset through its file descriptor in the .ap_, so each
 * track is known by its offset there.
 */
public class AudioHost {

    /** Length of every voice track, in milliseconds. */
    public static final int TRACK_MILLIS = 2000;
    /**
     * The looping sounds (backgrounds, booster) last a day: Robolectric's MediaPlayer doubles its
     * pending events at each loop of a looping player, so it must not loop during a test.
     */
    public static final int LOOP_MILLIS = 24 * 3600 * 1000;
    private static final Set<String> VOICES = Set.of(AppConstants.instructionsTrack, AppConstants.inductionATrack,
            AppConstants.inductionBTrack, AppConstants.hypnoticSessionTrack, AppConstants.awakenTrack);

    private static final Map<DataSource, String> names = new HashMap<>();
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    public static void registerTracks() {
        names.clear();
        players.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try {
            for (String name : assets.list("")) {
                if (name.endsWith(".m4a")) {
                    try (AssetFileDescriptor file = assets.openFd(name)) {
                        DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
                        names.put(source, name);
                        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(
                                VOICES.contains(name) ? TRACK_MILLIS : LOOP_MILLIS, 0));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The tracks sounding now. */
    static Set<String> sounding() {
        Set<String> tracks = new TreeSet<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                tracks.add(names.get(player.getDataSource()));
            }
        }
        return tracks;
    }
}
