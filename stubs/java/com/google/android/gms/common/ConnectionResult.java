/* Stand-in for Google Play services' connection result (outside sign-in service, not rebuilt here):
   the GoogleApiClient stand-in reports SIGN_IN_REQUIRED, without a resolution, when the device has no
   account of type "com.google". */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No stand-in result carries a resolution. */
    public boolean hasResolution() {
        return false;
    }

    /** Nothing to start, since there is no resolution. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
