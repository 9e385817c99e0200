/* Stand-in for Google's auth token utility (outside sign-in service, not rebuilt here): a token for a
   device account of type "com.google" and a scope is the one AccountManager holds for them
   (peekAuthToken), else a new random one, which is then stored there (setAuthToken). Blocking-free, so
   it runs on any thread. While a test sets offline, it fails as without network. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    /** Set by a test: getToken fails as without network. */
    public static volatile boolean offline;

    private GoogleAuthUtil() {
    }

    /** @throws GoogleAuthException if the device has no "com.google" account of that name */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (offline) {
            throw new IOException("network error");
        }
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account candidate : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (candidate.name.equals(accountName)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("No Google account " + accountName + " on this device");
        }
        String token = null;
        try {
            token = accountManager.peekAuthToken(account, scope);
            if (token == null) {
                token = UUID.randomUUID().toString();
                accountManager.setAuthToken(account, scope, token);
            }
        } catch (SecurityException e) {
            // a real device lets only the account's authenticator keep tokens: hand out an unstored one
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
        }
        return token;
    }
}
