package com.landeza.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows long toasts; show always does, while dshow shows one only while SDKSettings.isDebug is
 * true.
 */
public class LandezaToast {
    public static void show(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public static void dshow(Context context, String info) {
        if (SDKSettings.isDebug){
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }
}
