/* Stand-in for Facebook's access token (outside sign-in service, not rebuilt here): issued by the
   LoginManager stand-in for a device account of type "com.facebook.auth.login". */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    /** Set by a test: the permissions the player declines; none by default. */
    public static final Set<String> declined = Collections.synchronizedSet(new HashSet<String>());

    private final String token;
    private final String userId;
    /** The device account (an e-mail address) the token was issued for; read by GraphRequest. */
    final String accountName;

    /** Made by the LoginManager stand-in. */
    public AccessToken(String token, String userId, String accountName) {
        this.token = token;
        this.userId = userId;
        this.accountName = accountName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** Every requested permission but those a test declines is granted here. */
    public Set<String> getDeclinedPermissions() {
        return new HashSet<String>(declined);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Set by the LoginManager stand-in (null on log-out); started AccessTokenTrackers hear of the change. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (old != accessToken) {
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " token:***}";
    }
}
