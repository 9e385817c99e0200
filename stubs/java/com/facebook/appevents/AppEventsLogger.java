/* Stand-in for Facebook's app event logger (outside analytics service, not rebuilt here): each event
   is written with android.util.Log.i under TAG, as one line:
     "activateApp <package>"
     "logEvent <name>"
     "logEvent <name> {key=value, ...}"                 (keys sorted)
     "logEvent <name> valueToSum=<double> {key=value, ...}"
     "logPurchase <amount> <currency code>" */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {

    public static final String TAG = "AppEvents";

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp " + context.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + format(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " valueToSum=" + valueToSum + " " + format(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    @SuppressWarnings("deprecation")
    private static String format(Bundle parameters) {
        StringBuilder sb = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<String>(parameters.keySet())) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(key).append('=').append(parameters.get(key));
            }
        }
        return sb.append('}').toString();
    }
}
