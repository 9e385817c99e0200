/* Stand-in for Facebook's access token tracker (outside sign-in service, not rebuilt here): tracks
   from construction until stopTracking(), and hears of each change of the current token on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        synchronized (TRACKERS) {
            TRACKERS.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (TRACKERS) {
            TRACKERS.remove(this);
        }
    }

    static void notifyChanged(final AccessToken oldToken, final AccessToken newToken) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<AccessTokenTracker> trackers;
                synchronized (TRACKERS) {
                    trackers = new ArrayList<AccessTokenTracker>(TRACKERS);
                }
                for (AccessTokenTracker tracker : trackers) {
                    tracker.onCurrentAccessTokenChanged(oldToken, newToken);
                }
            }
        });
    }
}
