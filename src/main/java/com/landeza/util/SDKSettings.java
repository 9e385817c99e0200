/*
 * Holds the SDK's global configuration and device profile in static fields and fills them on each
 * initSetting call. initSetting reads the game id, channel id and other keys from the manifest
 * meta-data, gathers device and SIM identifiers through CommonUtils, and then looks up the Google
 * advertising id on a background thread. That thread derives the customer id, logs the profile and
 * calls the stored listener's initSuccess, so the fields it sets are ready only once that callback
 * fires. Other classes read flags here, such as isDebug in LandezaLog and LandezaToast.
 */
package com.landeza.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class SDKSettings {
    public static final String ASSETS_DIR = "shsdkconf/";


    public static String gameId;
    public static String channelId;
    public static int versionCode;
    public static String sdkVersion = "1.4.6";
    public static String customer_id;
    /**
     * Raw meta-data values, kept for logging beside their string forms.
     */
    private static Object gameIdValue;
    private static Object channelIdValue;
    /**
     * Controls all output from LandezaLog and LandezaToast.dshow; it is off by default.
     */
    public static boolean isDebug = false;
    public static boolean isYatai = false;
    public static boolean isOutSea = true;
    public static boolean hasAcount = false;
    public static boolean rememberAccount=true;
    public static String TAG = "SHSDK";

    public static boolean isCenterTest = false;
    public static boolean isFirstRun = false;
    public static boolean isFloatWindowInit;
    public static boolean isLandscape;


    public static String imei;
    public static String mac;
    public static String version;
    public static String model;
    public static String imsi;
    public static String iccid;
    public static String ad_channel_id;
    public static String google_advertising_id;
    public static String google_key;
    public static String appsflyer_dev_key;
    public static String facebook_id;

    public static String uid;
    public static String uname;
    public static String tokenid;
    public static String timestamp;

    public static String gameNoticeUrl;



    /**
     * Held statically so the background task can reach it; each initSetting call replaces it.
     */
    private static InitSettingListener sInitSettingListener;


    public static void initSetting(Context context, InitSettingListener listener ) throws Exception {
        // Throws NameNotFoundException if the package is unknown, and the metaData lookups below
        // throw a NullPointerException when the manifest has no meta-data, so callers must handle
        // exceptions.
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        sInitSettingListener = listener;
        gameIdValue = appInfo.metaData.get("game_id");
        channelIdValue = appInfo.metaData.get("channel_id");
        // String.valueOf turns a missing entry into the text "null", and a numeric entry such as
        // 1001 into "1001".
        gameId = String.valueOf(gameIdValue);
        channelId = String.valueOf(channelIdValue);
        // getImei may show a toast on failure, which needs a thread with a Looper, such as the
        // main thread; any exception from getImsi or getIccid leaves initSetting before the
        // background task starts.
        imei = CommonUtils.getImei(context);
        mac = CommonUtils.getLocalMacAddress(context);
        version = CommonUtils.getDeviceVersion();
        model = CommonUtils.getDeviceModel();
        imsi = CommonUtils.getImsi(context);
        iccid = CommonUtils.getIccid(context);
        ad_channel_id = CommonUtils.GetApplicationMetaData(context, "ad_channel_id");
        google_key = CommonUtils.GetApplicationMetaData(context,"google_key");
        appsflyer_dev_key = CommonUtils.GetApplicationMetaData(context,"appsflyer_dev_key");
        facebook_id = CommonUtils.GetApplicationMetaData(context, "com.facebook.sdk.ApplicationId");
        versionCode = CommonUtils.getVersionCode(context);

        // The advertising-id lookup blocks, so it runs on AsyncTask's serial executor, and
        // initSetting returns before it finishes.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String gaid = idInfo.getId();
                    // A null id ends init without calling initSuccess. An id that cannot be read
                    // (Play services missing or failing) continues with an empty id.
                    if (null != gaid) {
                        google_advertising_id = gaid;
                        LandezaLog.w("google_advertising_id:>>>>>>" + google_advertising_id);
                        customer_id = generateCustomerId(context);
                        logInfo();
                        // initSuccess runs on the background thread, so listeners must switch
                        // threads before they touch views.
                        sInitSettingListener.initSuccess();
                    } else {
                        LandezaLog.e("gaid(google_advertising_id) is null");
                    }

                } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException
                        | GooglePlayServicesNotAvailableException e) {
                    // the id cannot be read: continue without an advertising id
                    google_advertising_id = "";
                    LandezaLog.w("can not get the google_advertising_id");
                    customer_id = generateCustomerId(context);
                    logInfo();
                    sInitSettingListener.initSuccess();
                    e.printStackTrace();
                }
            }
        });



    }

    // keys are masked so they never reach the log
    private static String mask(String value) {
        return (value == null || value.isEmpty()) ? "" : "***";
    }

    private static void logInfo(){
        // Identifiers such as imei, mac and facebook_id are written in full, and only the two keys
        // pass through mask; nothing is written unless isDebug is set.
        LandezaLog.w("\n" +
                "sdkVersion:" + sdkVersion + ",\n" +
                "g:" + gameIdValue + ",\n" +
                "c:" + channelIdValue + ",\n" +
                "game_id:" + gameId + ",\n" +
                "channelId:" + channelId + ",\n" +
                "imei:" + imei + ",\n" +
                "mac:" + mac + ",\n" +
                "version:" + version + ",\n" +
                "model:" + model + ",\n" +
                "imsi:" + imsi + ",\n" +
                "iccid:" + iccid + ",\n" +
                "ad_channel_id:" + ad_channel_id + ",\n" +
                "google_adid:" + google_advertising_id + ",\n" +
                "google_key:" + mask(google_key) + ",\n" +
                "appsflyer_dev_key:" + mask(appsflyer_dev_key) + ",\n" +
                "facebook_id:" + facebook_id + ",\n" +
                "versionCode:" + versionCode + ",\n" +
                "customer_id:" + customer_id+ "." );
    }
    private static String generateCustomerId(Context context) {
        // An id is generated only while the stored value is empty, and is then stored and read
        // back, so later calls return the same id. It is the MD5 of imei, the advertising id and
        // the current millis, and a null imei is joined in as the text "null".
        if (PreferencesUtils.getString(context, "CustomerId").equals("")) {
            String unsign = imei + google_advertising_id + System.currentTimeMillis();
            String sign = CommonUtils.getMD5(unsign);
            PreferencesUtils.putString(context, "CustomerId", sign);
        }
        return PreferencesUtils.getString(context, "CustomerId");
    }

    /**
     * Has a single method: initSuccess is the only outcome reported, with no failure path.
     */
    public static interface InitSettingListener{

         public void initSuccess();

    }
}
