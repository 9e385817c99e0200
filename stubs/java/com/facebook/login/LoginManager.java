/* Stand-in for Facebook's login manager (outside sign-in service, not rebuilt here): a login answers
   later on the main thread for the first device account of type "com.facebook.auth.login" in
   AccountManager. With one, a new AccessToken (random token, user id a stable number derived from the
   account name) becomes the current token and the registered callback gets onSuccess; with none,
   onCancel. While a test sets offline, a login fails with onError. */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static LoginManager instance;

    /** Set by a test: logins fail as without network. */
    public static volatile boolean offline;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The last registered callback receives the results. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
                FacebookCallback<LoginResult> cb = callback;
                if (offline) {
                    if (cb != null) {
                        cb.onError(new FacebookException("network error"));
                    }
                    return;
                }
                if (accounts.length == 0) {
                    if (cb != null) {
                        cb.onCancel();
                    }
                    return;
                }
                String name = accounts[0].name;
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), userIdFor(name), name);
                AccessToken.setCurrentAccessToken(token);
                if (cb != null) {
                    cb.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String userIdFor(String accountName) {
        UUID id = UUID.nameUUIDFromBytes(accountName.getBytes(Charset.forName("UTF-8")));
        return String.valueOf(id.getMostSignificantBits() & Long.MAX_VALUE);
    }
}
