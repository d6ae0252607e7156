// Stand-in for the Twitter SDK's start call (SDK not served on Maven Central).
package com.twitter.sdk.android.core;

import android.content.Context;

public class m {
    private static Context appContext;

    /** Starts the SDK once for the application. */
    public static void a(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }
}
