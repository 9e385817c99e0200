/* Stand-in for Facebook's callback manager (outside sign-in service, not rebuilt here): the stand-in
   login answers by itself on the main thread, so no activity result belongs to it. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result was consumed; always false here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
