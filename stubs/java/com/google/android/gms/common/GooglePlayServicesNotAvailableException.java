/* Stand-in for Google Play services' "not available" error (outside service, not rebuilt here);
   the stand-ins never throw it. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
