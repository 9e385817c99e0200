/* Stand-in for the Google+ API entry point (outside sign-in service, not rebuilt here): the account
   name is the device account the GoogleApiClient stand-in connected for. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    private Plus() {
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** @throws IllegalStateException if the client is not connected */
        public static String getAccountName(GoogleApiClient client) {
            String name = client.getConnectedAccountName();
            if (name == null) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return name;
        }

        /** The stand-in keeps no default account: the next connect picks the device's first account again. */
        public static void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
