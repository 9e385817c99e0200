/*
 * Static helpers used across the SDK: screen size and dp conversion, device and SIM identifiers,
 * MD5, URL and Base64 encoding, key lookups in asset files and manifest meta-data, the first
 * non-loopback IPv4 address, the app version code, and AppsFlyer event reporting. The methods
 * share no state, and each reads what it needs from the Context passed in or from the platform.
 * Several return an empty string instead of throwing when the input is empty or a lookup fails.
 */
package com.landeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

	public static final String TAG = "Utils";

	// 获取屏幕的高度
	@SuppressWarnings("deprecation")
	public static int getDeviceHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// 屏幕高度
		int height = wm.getDefaultDisplay().getHeight();

		return height;
	}

	@SuppressWarnings("deprecation")
	public static int getDeviceWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// 屏幕宽度
		int width = wm.getDefaultDisplay().getWidth();

		return width;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds half up for positive values: 11 dp at density 1.5 is
		// 16.5, plus 0.5 gives 17.0, so the result is 17 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Reads the address from the current Wi-Fi connection info.
		return info.getMacAddress();
	}

	public static String getImei(Context context) {

		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Stays empty if the lookup throws, for example a SecurityException without the
			// phone-state permission; the exception is shown as a long toast and printed.
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Toast.makeText(context, "异常了" + e.toString(), Toast.LENGTH_LONG).show();
			System.out.println(e.toString());
		}
		return imei;
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getImsi(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike getImei, this does not catch, so any exception reaches the caller; the same holds
		// for getIccid.
		return telephonyManager.getSubscriberId();
	}

	public static String getIccid(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimSerialNumber();
	}

	/**
	 * Hashes the string's bytes in the default charset and writes the 16-byte digest as 32
	 * lowercase hex digits; returns null if hashing fails.
	 */
	public static String getMD5(String value) {
		String md5 = null;
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(value.getBytes());
			byte[] md = mdInst.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
				// byte0 >>> 4 sign-extends first, but & 0xf keeps only the high nibble: the byte
				// 0xA3 gives 'a' here and '3' on the next line.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			md5 = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	/****
	 * 转URL Encode
	 * @param inStr
	 * @return
	 */
	public static String toURLEncoded(String inStr) {
		// Null and empty input both give an empty string, as does any encoding failure.
		if (inStr == null || inStr.equals("")) {
			return "";
		}
		try {
			// Rebuilding the string from its default-charset bytes as UTF-8 leaves it unchanged
			// when the default is UTF-8, as on Android; encode then turns spaces into '+' and
			// reserved characters into %XX.
			return URLEncoder.encode(new String(inStr.getBytes(), "UTF-8"), "UTF-8");
		} catch (Exception e) {
			System.out.println("toURLEncoded error:" + inStr + "," + e);
			return "";
		}

	}

	/****
	 * 转URL Decode
	 * @param inStr
	 * @return
	 */
	public static String toURLDecoded(String inStr) {
		if (inStr == null || inStr.equals("")) {
			return "";
		}
		try {
			// decode turns '+' into a space and %XX back into characters; a malformed escape such
			// as a lone '%' throws, and the result is an empty string.
			return URLDecoder.decode(new String(inStr.getBytes(), "UTF-8"), "UTF-8");
		} catch (Exception e) {
			System.out.println("toURLDecoded error:" + inStr + "," + e);
			return "";
		}
	}

	public static String getBase64(String info) {
		if (info == null || info.equals("")) {
			return "";
		}
		try {
			// NO_WRAP keeps the output on one line with no inserted newlines; for example "abc"
			// becomes "YWJj".
			return new String(Base64.encode(info.getBytes(), Base64.NO_WRAP));
		} catch (Exception e) {
			System.out.println("toURLDecoded error:" + info + "," + e);
			return "";
		}
	}

	/**
	 * Scans an asset file line by line and returns the text after the first '=' on the first line
	 * that contains key anywhere, or an empty string if no line does. For example, the line
	 * "name=a=b" with key "name" gives "a=b"; a matching line with no '=' is returned whole, since
	 * indexOf gives -1 and the substring starts at 0.
	 */
	public static String readAssetFileWithKey(Context context, String file_name, String key) throws IOException {
		String web_str = "";
		InputStream input_stream = context.getAssets().open(file_name);
		InputStreamReader inputStreamReader = new InputStreamReader(input_stream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		String tempString = null;
		while ((tempString = reader.readLine()) != null) {
			if (tempString.contains(key)) {
				web_str = tempString.substring(tempString.indexOf("=") + 1, tempString.length());
				break;
			}
		}
		reader.close();

		return web_str;
	}

	public static String getParamCnfValuebyKey(Context context, String filename, String key) {
		try {
			// A missing or unreadable asset gives an empty string here instead of an IOException.
			return readAssetFileWithKey(context, filename, key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 根据名称获取AndroidManifest.xml中的meta data
	 * @param context
	 * @param metaName
	 * @return 对应名称的meta data对应的值，如果不存在则返回空字符串
	 */
	public static String GetApplicationMetaData(Context context, String metaName) {
		Object value = "";
		if (metaName == null || metaName.isEmpty()) {
			Log.e(TAG, "metaName is empty when call GetApplicationMetaData");
			return "";
		} else {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Meta-data values may be numbers or booleans, so the value is kept as an Object
				// and turned into text only at the end.
				value = appInfo.metaData == null ? null : appInfo.metaData.get(metaName);
				// A value that contains "ref=" is an indirection: the part after the first '='
				// names another meta-data entry, which is looked up recursively, so "ref=other"
				// returns the value of the entry named other.
				if (value != null && value.toString().contains("ref=")) {
					String newMetaName = value.toString().split("=")[1];
					value = GetApplicationMetaData(context, newMetaName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "must config application meta data : " + metaName);
			}
			// Covers a missing entry, a missing meta-data bundle and the name-not-found path
			// alike.
			if (value == null)
				value = "";
			return value.toString();
		}
	}

	public static String getUserIp() {
		String userIp = "";
		try {
			// Returns the first non-loopback IPv4 address across all interfaces, in enumeration
			// order, or an empty string if there is none or the enumeration throws.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
		}
		return userIp;
	}

	public static boolean judgeStrNull(String str) {
		if (str == null || str.equals(""))
			return true;
		return false;
	}

	// 根据数字、输入提示设置EditText的提示文字大小
	public static void setEditTextHintSize(EditText editText, int size, String hint) {
		SpannableString ss = new SpannableString(hint);
		// true makes size a dip value rather than pixels; the span covers the whole hint, and
		// wrapping it in a SpannedString sets the hint as an immutable copy.
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(size, true);
		ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(new SpannedString(ss));
	}

	public static void saveSharedPreferences(Context context) {

	}

	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
		    // ---get the package info---
		    PackageManager pm = context.getPackageManager();
		    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		    // Stays 0 if the package cannot be found.
		    versionCode = pi.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return versionCode;
	}
	
	public static void uploadAppsFlyer(Activity context, String eventKey, String eventValue, String eventType){

		// Logged only while SDKSettings.isDebug is set; the event then carries a map with the
		// single pair eventKey to eventValue.
		LandezaLog.i("eventKey:" + eventKey + "\neventValue:" + eventValue + "\neventType:" + eventType);
		Map<String,Object> eventValueMap = new HashMap<String,Object>();
		eventValueMap.put(eventKey, eventValue);
		AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventType, eventValueMap);
		return;

	}
	
	public static void uploadAppsFlyer(Activity context, Map<String, Object> eventValues, String eventType){

		// Passes the caller's map through as it is and reports against the application context.
		AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventType, eventValues);
		return;

	}

}
