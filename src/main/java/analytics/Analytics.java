package analytics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.elneria.painrelief.pro.App;
import com.elneria.painrelief.pro.AppConstants;
import com.elneria.painrelief.pro.AppStrings;

/**
 * App-wide helpers: event and screen logging, connectivity and installed-app checks, sharing to
 * single apps, the remote app id lists, the hours and track names of the settings, and the shop's
 * opt-in flags.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, "Event: " + category + " - " + action);
    }

    public static void logScreen(Context context, String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the comma separated list of app ids holds this app's id (AppStrings.socialAppId). */
    public static boolean isValidAppId(String appIds) {
        if (appIds == null) {
            return false;
        }
        for (String id : appIds.split(",")) {
            if (id.trim().equals(AppStrings.socialAppId)) {
                return true;
            }
        }
        return false;
    }

    /** A remote exclusion list (badges, discount) names this app when it holds its id. */
    public static boolean isExcluded(String appIds) {
        return isValidAppId(appIds);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isHeadphonesConnected(AudioManager audioManager) {
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    public static void shareOnVk(Context context) {
        shareWithApp(context, "com.vkontakte.android", AppStrings.shareMessageWithLink);
    }

    public static void shareOnWhatsApp(Context context) {
        shareWithApp(context, "com.whatsapp", AppStrings.shareMessageWithLink);
    }

    public static void shareOnTwitter(Context context) {
        shareWithApp(context, "com.twitter.android", AppStrings.shareTwitterMessage);
    }

    public static void shareOnLine(Context context) {
        shareWithApp(context, "jp.naver.line.android", AppStrings.shareMessageWithLink);
    }

    private static void shareWithApp(Context context, String packageName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppStrings.errorMessageRetry, Toast.LENGTH_SHORT).show();
        }
    }

    /** The hours picker's value 1 to 8 as its text; nothing saved (0) shows the picker's 1 hour. */
    public static String formatHours(int hours) {
        String[] labels = {
                AppStrings.duration1Hour,
                AppStrings.duration2Hours,
                AppStrings.duration3Hours,
                AppStrings.duration4Hours,
                AppStrings.duration5Hours,
                AppStrings.duration6Hours,
                AppStrings.duration7Hours,
                AppStrings.duration8Hours };
        return labels[Math.max(1, Math.min(labels.length, hours)) - 1];
    }

    /** The asset track of a background preset name; None (or an unknown name) has no track. */
    public static String trackFileName(String presetName) {
        if (AppStrings.presetPureEmbraceName.equals(presetName)) return AppConstants.pureEmbraceTrack;
        if (AppStrings.presetLettingGoName.equals(presetName)) return AppConstants.lettingGoTrack;
        if (AppStrings.presetAdriftName.equals(presetName)) return AppConstants.adriftTrack;
        if (AppStrings.presetFloatingName.equals(presetName)) return AppConstants.floatingTrack;
        if (AppStrings.presetBrookName.equals(presetName)) return AppConstants.brookTrack;
        if (AppStrings.presetBeachName.equals(presetName)) return AppConstants.beachTrack;
        if (AppStrings.presetRainName.equals(presetName)) return AppConstants.rainTrack;
        return null;
    }

    /** The shop offers its opt-in page until the user has registered or declined. */
    public static boolean shouldShowOptIn(Context context) {
        SharedPreferences prefs = App.getPrefs();
        return !prefs.getBoolean(AppConstants.optInKey, false) && !prefs.getBoolean(AppConstants.noThanksKey, false);
    }

    public static void setPreferenceFlag(Context context, String key) {
        App.getPrefs().edit().putBoolean(key, true).apply();
    }
}
