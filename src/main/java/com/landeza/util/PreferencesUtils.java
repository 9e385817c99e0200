/*
 * Reads and writes keys in one private SharedPreferences file; each write uses commit, so the
 * value is saved to disk before the method returns.
 */
package com.landeza.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings (account, login method, tokens, first run).
 */
public class PreferencesUtils {
	/**
	 * Every method opens this one file, so all keys share a single namespace.
	 */
	private static final String NAME = "landeza_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when the key is absent.
	 */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
