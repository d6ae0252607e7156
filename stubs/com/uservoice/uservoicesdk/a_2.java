// Stand-in for the UserVoice SDK's help-desk configuration class (SDK not served on Maven Central).
package com.uservoice.uservoicesdk;

import java.util.HashMap;
import java.util.Map;

/** Help-desk configuration: the site host, custom info fields and two display options. */
public class a_2 {
    final String host;
    final Map<String, String> customFields = new HashMap<String, String>();
    boolean optionA;
    boolean optionB;

    public a_2(String host) {
        this.host = host;
    }

    /** Custom info fields sent along with a support request. */
    public void a(Map<String, String> fields) {
        customFields.putAll(fields);
    }

    public void a(boolean enabled) {
        optionA = enabled;
    }

    public void b(boolean enabled) {
        optionB = enabled;
    }
}
