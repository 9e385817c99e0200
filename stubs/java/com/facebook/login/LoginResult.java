/* Stand-in for Facebook's login result (outside sign-in service, not rebuilt here): carries the
   token the LoginManager stand-in issued. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
