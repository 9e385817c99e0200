/* Stand-in for Facebook's SDK log categories (outside service, not rebuilt here). */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
