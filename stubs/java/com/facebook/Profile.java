/* Stand-in for Facebook's user profile (outside sign-in service, not rebuilt here): only named as a
   type by the project's ProfileTracker; no profile is ever made. */
package com.facebook;

public final class Profile {

    private Profile() {
    }
}
