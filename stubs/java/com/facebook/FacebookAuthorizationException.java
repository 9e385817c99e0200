/* Stand-in for Facebook's authorization error (outside sign-in service, not rebuilt here). */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
