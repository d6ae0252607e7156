/*
 * Runs a bound service that holds the audio players and timers used for playback, and shows an
 * ongoing notification with a play/pause button while playback is active. Clients bind to get the
 * instance through LocalBinder, then give it players, timers and listeners through the setters;
 * the release and cancel methods free them again. Broadcasts from the notification button reach
 * ActionReceiver, which either toggles playback through the AppState controller or redraws the
 * notification. The current notification lives in a static field, so updateNotification does
 * nothing until showForegroundNotification has built one, and nothing again after queryPurchases
 * clears it.
 */
package com.elneria.painrelief.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.amazon.device.iap.PurchasingService;
import com.elneria.painrelief.pro.purchase.MySku;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class ServicePlayer extends Service
{

    /**
     * Every onBind returns this binder. Its getService method gives bound clients in the same
     * process a direct reference to this service.
     */
    private final IBinder binder = new LocalBinder();
    private ActionReceiver actionReceiver;
    /**
     * The field is static, so the static getNotification can read it without an instance. Null
     * means either no notification has been built yet or queryPurchases has dropped it, and
     * updateNotification checks for that first.
     */
    private static Notification currentNotification;
    /**
     * Clients set these players. isPlaying, releaseComponents and showForegroundNotification read
     * them through the getters and treat null as "no player".
     */
    public CustomComponents.AudioPlayer pauseComponent;
    public CustomComponents.AudioPlayer stopComponent;
    public CustomComponents.AudioPlayer playButtonComponent;
    public CustomComponents.AudioPlayer nextComponent;
    /**
     * Each timer's cancel method stops it and nulls the field. A cancelled java.util.Timer cannot
     * schedule more tasks, so a new one must be supplied through the matching setter.
     */
    private Timer fadeTimer;
    public AppState playerController;
    private Timer timerL;
    private Timer timerM;
    private Timer timerN;
    private Timer timerO;
    private Timer timerP;
    public Timer playbackTimer;
    /**
     * The state listener is cancelled together with playbackTimer, and the progress listener
     * together with progressTimer.
     */
    private AppState.StateListener stateListener;
    private Timer progressTimer;
    private AppState.ProgressListener progressListener;

    /**
     * The package-name prefix keeps the action unique to this app. The same string feeds the
     * notification's broadcast PendingIntent and the receiver's filter, so both must come from
     * this method.
     */
    public static String getPlayPauseAction()
    {
        return App.getInstance().getPackageName() + ".ACTION_PLAY_PAUSE";
    }

    public static String getUpdateAction()
    {
        return App.getInstance().getPackageName() + ".ACTION_UPDATE";
    }

    /**
     * A channel's sound and importance are fixed once the system registers it, so every setting is
     * applied before createNotificationChannel. The last setImportance call wins, leaving the
     * channel at default importance, and the null sound keeps it silent. If the manager is
     * missing, the NullPointerException is logged and the id is still returned for the builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel()
    {
        String channelId = AppStrings.packageName;
        String channelName = AppStrings.audioStateLabel;
        try
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.WHITE);
            mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(mChannel);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return channelId;
    }

    /**
     * Rebuilds only the content view of the existing notification, choosing the pause or play icon
     * from isPlaying, and reposts it. It returns quietly when no notification exists, so update
     * broadcasts sent before showForegroundNotification or after queryPurchases have no effect.
     */
    private void updateNotification(Context context)
    {
        if (getNotification() == null)
        {
            return;
        }
        final String packageName = context.getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.layout_notification);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews.setImageViewResource(R.id.ic_icon_play_pause, isPlaying() ? R.drawable.icn_notification_pause_normal : R.drawable.icn_notification_play_normal);
        // the new views replace the old ones, so the play/pause click action is set again
        remoteViews.setOnClickPendingIntent(R.id.ic_icon_play_pause, PendingIntent.getBroadcast(context, 0, new Intent(getPlayPauseAction()), PendingIntent.FLAG_UPDATE_CURRENT));
        getNotification().contentView = remoteViews;
        try
        {
            // This uses the same id that showForegroundNotification passes to startForeground, so
            // it replaces the foreground notification instead of adding a second one. Any failure
            // is only logged.
            notificationManager.notify(AppConstants.configDelay, getNotification());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static Notification getNotification()
    {
        return currentNotification;
    }

    public void cancelTimerL()
    {
        if (timerL != null)
        {
            timerL.cancel();
            timerL = null;
        }
    }

    public void cancelTimerN()
    {
        if (timerN != null)
        {
            timerN.cancel();
            timerN = null;
        }
    }

    /**
     * For each player the listener is cleared before release, and then the field is nulled so
     * later isPlaying and showForegroundNotification calls skip it. The next player is left
     * untouched here.
     */
    public void releaseComponents()
    {
        if (getPlayButtonComponent() != null)
        {
            getPlayButtonComponent().setListener(null);
            getPlayButtonComponent().release();
            setPlayButtonComponent(null);
        }
        if (getStopComponent() != null)
        {
            getStopComponent().setListener(null);
            getStopComponent().release();
            setStopComponent(null);
        }
        if (getPauseComponent() != null)
        {
            getPauseComponent().setListener(null);
            getPauseComponent().release();
            setPauseComponent(null);
        }
    }

    /**
     * Returns true when any of the play, pause or stop players reports playing; a null player
     * counts as not playing. After releaseComponents this returns false, and the notification icon
     * follows this result.
     */
    public boolean isPlaying()
    {
        if (getPlayButtonComponent() != null)
        {
            if (getPlayButtonComponent().isPlaying())
            {
                return true;
            }
        }
        if (getPauseComponent() != null)
        {
            if (getPauseComponent().isPlaying())
            {
                return true;
            }
        }
        if (getStopComponent() != null)
        {
            if (getStopComponent().isPlaying())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the timer and purges its queue, then cancels the state listener. Both fields are
     * nulled even when they were already null, so repeated calls do no harm.
     */
    public void cancelPlaybackTimer()
    {
        if (playbackTimer != null)
        {
            playbackTimer.cancel();
            playbackTimer.purge();
        }
        playbackTimer = null;
        if (stateListener != null)
        {
            stateListener.cancel();
        }
        stateListener = null;
    }

    public void cancelProgressTimer()
    {
        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer.purge();
        }
        progressTimer = null;
        if (progressListener != null)
        {
            progressListener.cancel();
        }
        progressListener = null;
    }

    /**
     * Covers the fade timer and the five lettered timers. playbackTimer and progressTimer are left
     * running; cancelTimers handles those.
     */
    public void cancelScheduledTimers()
    {
        cancelTimerO();
        cancelTimerP();
        cancelFadeTimer();
        cancelTimerM();
        cancelTimerL();
        cancelTimerN();
    }

    public void cancelTimerO()
    {
        if (timerO != null)
        {
            timerO.cancel();
            timerO = null;
        }
    }

    public void cancelTimerP()
    {
        if (timerP != null)
        {
            timerP.cancel();
            timerP = null;
        }
    }

    public void cancelFadeTimer()
    {
        if (fadeTimer != null)
        {
            fadeTimer.cancel();
            fadeTimer = null;
        }
    }

    public void cancelTimerM()
    {
        if (timerM != null)
        {
            timerM.cancel();
            timerM = null;
        }
    }

    public void setPauseComponent(CustomComponents.AudioPlayer setPauseComponent)
    {
        this.pauseComponent = setPauseComponent;
    }

    public void setStopComponent(CustomComponents.AudioPlayer setStopComponent)
    {
        this.stopComponent = setStopComponent;
    }

    public void setPlayButtonComponent(CustomComponents.AudioPlayer setPlayButtonComponent)
    {
        this.playButtonComponent = setPlayButtonComponent;
    }

    public void setNextComponent(CustomComponents.AudioPlayer setNextComponent)
    {
        this.nextComponent = setNextComponent;
    }

    public void setPlayerController(AppState setPlayerController)
    {
        this.playerController = setPlayerController;
    }

    public void setPlaybackTimer(Timer setPlaybackTimer)
    {
        this.playbackTimer = setPlaybackTimer;
    }

    public void setFadeTimer(Timer setFadeTimer)
    {
        this.fadeTimer = setFadeTimer;
    }

    public void setTimerL(Timer setTimerL)
    {
        this.timerL = setTimerL;
    }

    public void setTimerM(Timer setTimerM)
    {
        this.timerM = setTimerM;
    }

    public void setTimerN(Timer setTimerN)
    {
        this.timerN = setTimerN;
    }

    public void setTimerO(Timer setTimerO)
    {
        this.timerO = setTimerO;
    }

    public void setTimerP(Timer setTimerP)
    {
        this.timerP = setTimerP;
    }

    public void setStateListener(AppState.StateListener setStateListener)
    {
        this.stateListener = setStateListener;
    }

    public void setProgressTimer(Timer setProgressTimer)
    {
        this.progressTimer = setProgressTimer;
    }

    public void setProgressListener(AppState.ProgressListener setProgressListener)
    {
        this.progressListener = setProgressListener;
    }

    /**
     * Removes the foreground notification and drops the stored one, so update broadcasts do
     * nothing until showForegroundNotification runs again. Purchase requests are made only when
     * sessionCounter is 1 and the stored purchased flag is false.
     */
    public void queryPurchases()
    {
        stopForeground(true);
        currentNotification = null;

        if (AppStrings.sessionCounter == 1)
        {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = App.getPrefs();
            boolean hasPurchased = sharedPreferences.getBoolean(AppConstants.purchasedPrefKey, false);

            if (!hasPurchased)
            {
                getPackageManager().getInstallerPackageName(getPackageName());
                // the install source is fixed to the Amazon store
                String installSource = "com.amazon";
                if (installSource == null)
                {
                    return;
                }
                if (installSource.startsWith("com.amazon"))
                {
                    // These IAP calls are asynchronous, and their results arrive through the
                    // PurchasingService listener, not as return values. Passing false to
                    // getPurchaseUpdates asks only for changes since the last sync, not the full
                    // history.
                    PurchasingService.getUserData();
                    PurchasingService.getPurchaseUpdates(false);
                    // Collects the SKU string of every MySku value into a set, so duplicates
                    // collapse before the product data request.
                    Set<String> productSkus = new HashSet<String>();
                    MySku[] skuList = MySku.values();
                    for (MySku sku : skuList)
                    {
                        productSkus.add(sku.getSku());
                    }
                    PurchasingService.getProductData(productSkus);
                    return;
                }
                "com.android.vending".equals(installSource);
            }
        }
    }

    /**
     * Every bind returns the same binder, so all clients share this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.w("ServicePlayer", "onBind");
        return binder;
    }

    @Override
    public void onCreate()
    {
        // The receiver registered here is unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws.
        actionReceiver = new ActionReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPlayPauseAction());
        intentFilter.addAction(getUpdateAction());
        registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        // Releases the players and removes the foreground notification before dropping the
        // receiver registered in onCreate.
        releaseComponents();
        stopForeground(true);
        unregisterReceiver(actionReceiver);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.w("ServicePlayer", "onUnbind");
        return false;
    }

    /**
     * Cancels the playback and progress timers along with their listeners; the remaining timers
     * need cancelScheduledTimers.
     */
    public void cancelTimers()
    {
        cancelPlaybackTimer();
        cancelProgressTimer();
    }

    public AppState getPlayerController()
    {
        return playerController;
    }

    public CustomComponents.AudioPlayer getPlayButtonComponent()
    {
        return playButtonComponent;
    }

    public CustomComponents.AudioPlayer getPauseComponent()
    {
        return pauseComponent;
    }

    public CustomComponents.AudioPlayer getStopComponent()
    {
        return stopComponent;
    }

    public CustomComponents.AudioPlayer getNextComponent()
    {
        return nextComponent;
    }

    public Timer getProgressTimer()
    {
        return progressTimer;
    }

    public Timer getPlaybackTimer()
    {
        return playbackTimer;
    }

    public Timer getFadeTimer()
    {
        return fadeTimer;
    }

    public Timer getTimerL()
    {
        return timerL;
    }

    public Timer getTimerM()
    {
        return timerM;
    }

    public Timer getTimerN()
    {
        return timerN;
    }

    public Timer getTimerO()
    {
        return timerO;
    }

    public Timer getTimerP()
    {
        return timerP;
    }

    public AppState.ProgressListener getProgressListener()
    {
        return progressListener;
    }

    public AppState.StateListener getStateListener()
    {
        return stateListener;
    }

    /**
     * Builds and starts the foreground notification only when the play player or the pause player
     * is active; with neither active, or both null, nothing changes. From Android O a channel is
     * created first, while earlier versions pass the package-name id, which the compat builder
     * ignores there. Lollipop and later get a small icon tinted with a fixed color. Tapping the
     * notification opens HomeActivity, and its play/pause view sends the play/pause broadcast.
     */
    public void showForegroundNotification()
    {
        final boolean hasPlayButtonComponent = getPlayButtonComponent() != null;
        boolean playButtonActive = false;
        boolean pauseActive = false;
        if (hasPlayButtonComponent)
        {
            playButtonActive = getPlayButtonComponent().isActive();
        }
        boolean hasPauseComponent = getPauseComponent() != null;
        if (hasPauseComponent)
        {
            pauseActive = getPauseComponent().isActive();
        }
        if (playButtonActive || pauseActive)
        {
            final boolean useColoredIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = null;
            String channelId = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                channelId = createNotificationChannel();
            } else
            {
                channelId = AppStrings.packageName;
            }
            if (useColoredIcon)
            {
                notificationBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_notify_icon).setColor(2524857);
            } else
            {
                notificationBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.icon);
            }
            notificationBuilder.setContentTitle(AppStrings.appName);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
            notificationBuilder.setContent(remoteViews);
            Intent applauncher = new Intent(this, HomeActivity.class);
            PendingIntent applauncherPending = PendingIntent.getActivity(this, 0, applauncher, 0);
            notificationBuilder.setContentIntent(applauncherPending);
            currentNotification = notificationBuilder.build();
            // Marks the notification as ongoing, so the user cannot swipe it away.
            currentNotification.flags = Notification.FLAG_ONGOING_EVENT;
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same broadcast PendingIntent that
            // updateNotification sets, so both notification versions send one identical action.
            remoteViews.setOnClickPendingIntent(R.id.ic_icon_play_pause, PendingIntent.getBroadcast(this, 0, new Intent(getPlayPauseAction()), PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(AppConstants.configDelay, currentNotification);
        }
    }

    public class ActionReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equalsIgnoreCase(getPlayPauseAction()))
                {
                    getPlayerController().togglePlayPause();
                    getPlayerController().setAutoPaused(false);
                    getPlayerController().updateViews();
                } else if (intent.getAction().equalsIgnoreCase(getUpdateAction()))
                {
                    updateNotification(context);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    public class LocalBinder extends Binder
    {

        /**
         * Gives a bound client in the same process the running service object, through which it
         * reads and sets players and timers.
         */
        ServicePlayer getService()
        {
            return ServicePlayer.this;
        }

    }

}
