/* Stand-in for Facebook's SDK entry point (outside service, not rebuilt here): the stand-ins need
   no set-up, so these calls do nothing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
