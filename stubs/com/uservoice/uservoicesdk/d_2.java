// Stand-in for the UserVoice SDK's entry point (SDK not served on Maven Central): it keeps the
// configuration given at start and opens the configured help-desk site in a browser.
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public class d_2 {
    private static a_2 config;

    /** Starts the SDK with its configuration. */
    public static void a(a_2 configuration, Context context) {
        config = configuration;
    }

    /** Opens the help-desk site of the configuration, with its custom fields as query parameters. */
    public static void a(Context context) {
        if (config == null) {
            return;
        }
        Uri.Builder site = new Uri.Builder().scheme("https").authority(config.host).path("/");
        for (Map.Entry<String, String> field : config.customFields.entrySet()) {
            site.appendQueryParameter(field.getKey(), field.getValue());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, site.build());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
