/*
 * Stand-in for Fabric's SDK start (not served by any package registry): the app only hands it the
 * Crashlytics kit at start; no report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
