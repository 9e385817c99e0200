/* Stand-in for Facebook's profile tracker (outside sign-in service, not rebuilt here): the stand-in
   sign-in never sets a profile, so the callback is never called. */
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
