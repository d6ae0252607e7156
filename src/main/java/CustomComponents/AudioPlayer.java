package CustomComponents;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one file of the app's assets with a MediaPlayer. A track is loaded, prepared and then
 * played; stop() needs a new prepare, which play() does by itself. A released player plays
 * nothing until the next load.
 */
public class AudioPlayer
{

    /** Told when a track that does not loop has played to its end. */
    public interface CompletionListener
    {
        void onCompletion(AudioPlayer player);
    }

    private MediaPlayer mediaPlayer;
    private CompletionListener listener;
    private boolean prepared;
    private boolean looping;

    /** The track comes with load(context, fileName). */
    public AudioPlayer(Context context)
    {
    }

    /**
     * Replaces whatever was loaded with the asset named fileName. A missing file leaves the player
     * empty, so it plays nothing.
     */
    public void load(Context context, String fileName)
    {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (listener != null && !looping)
                {
                    listener.onCompletion(AudioPlayer.this);
                }
            }
        });
        try
        {
            AssetFileDescriptor descriptor = context.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } catch (Exception e)
        {
            Log.e("AudioPlayer", "cannot load " + fileName, e);
            release();
        }
    }

    public void prepare()
    {
        if (mediaPlayer == null || prepared)
        {
            return;
        }
        try
        {
            mediaPlayer.prepare();
            mediaPlayer.setLooping(looping);
            prepared = true;
        } catch (Exception e)
        {
            Log.e("AudioPlayer", "cannot prepare", e);
        }
    }

    public void play()
    {
        prepare();
        if (prepared && !mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }
    }

    public void pause()
    {
        if (isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    /** Stops and rewinds: the next play starts the track from its beginning. */
    public void stop()
    {
        if (prepared)
        {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public boolean isPlaying()
    {
        try
        {
            return prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e)
        {
            return false;
        }
    }

    /** True while a track is prepared, playing or paused: it can go on without loading again. */
    public boolean isActive()
    {
        return prepared;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
        if (mediaPlayer != null)
        {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float left, float right)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setVolume(left, right);
        }
    }

    /** Position and length of the prepared track in milliseconds, 0 when none is prepared. */
    public int getPosition()
    {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void setListener(CompletionListener listener)
    {
        this.listener = listener;
    }

    public void release()
    {
        prepared = false;
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
