/* Stand-in for Google's user-recoverable auth error (outside sign-in service, not rebuilt here); the
   stand-ins never throw it. */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
