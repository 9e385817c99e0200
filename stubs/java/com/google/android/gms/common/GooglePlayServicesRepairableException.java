/* Stand-in for Google Play services' "repairable" error (outside service, not rebuilt here); the
   stand-ins never throw it. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
