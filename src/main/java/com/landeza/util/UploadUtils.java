/*
 * Sends game lifecycle events (registration, SDK login, role creation, game login, tutorial, level
 * and purchase) to the AppsFlyer and Facebook app-event SDKs. init must run first: it creates the
 * shared static Facebook logger that most upload methods use, and it starts AppsFlyer tracking
 * with the IMEI, customer id and dev key read from SDKSettings. Most public methods send one
 * AppsFlyer event through a private uploadAppsFlyer overload and then log a matching Facebook
 * event. That overload either wraps a single key/value pair in a map or passes a prepared map
 * through unchanged.
 */
package com.landeza.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class UploadUtils {
	/**
	 * Only init assigns this, so calling any upload method other than uploadSDKLoginSuccess before
	 * init dereferences null and throws NullPointerException.
	 */
	private static AppEventsLogger logger = null;

	/**
	 * appsflyer 和facebook SDK初始化
	 * 
	 * @param activity
	 */
	public static void init(Activity activity) {
		// facebook SDK初始化
		AppEventsLogger.activateApp(activity);
		logger = AppEventsLogger.newLogger(activity);

		// appsflyer初始化
		// 设置IMEI
		AppsFlyerLib.getInstance().setImeiData(SDKSettings.imei);
		// 设置uuid
		setAppsFlyerId(SDKSettings.customer_id);
		// appsflyer 开始跟踪
		AppsFlyerLib.getInstance().startTracking(
				(Application) activity.getApplicationContext(),
				SDKSettings.appsflyer_dev_key);
		// 设置谷歌支付数据验证监听
		AppsFlyerLib.getInstance().registerValidatorListener(activity,
				new AppsFlyerInAppPurchaseValidatorListener() {
					// Both validator callbacks only log the result and change no state.
					@Override
					public void onValidateInApp() {
						LandezaLog.d("Purchase validated successfully");
					}

					@Override
					public void onValidateInAppFailure(String error) {
						LandezaLog.d("onValidateInAppFailure called : " + error);
					}
				});
	}

	/**
	 * 注册用户
	 * 
	 * @param ac
	 * @param event_key
	 * @param event_value
	 * @param event_type
	 * @param register_method
	 */
	public static void uploadRegister(Activity ac, String event_key,
			String event_value, String event_type, String register_method) {
		uploadAppsFlyer(ac, event_key, event_value, event_type);

		// This replaces the customer user id that init set from SDKSettings.customer_id with the
		// registration event_value.
		AppsFlyerLib.getInstance().setCustomerUserId(event_value);

		Bundle parameters = new Bundle();
		parameters.putString("fb_registration_method", register_method);
		logger.logEvent("fb_mobile_complete_registration", parameters);
	}

	/**
	 * SDK 账号登陆成功
	 * 
	 * @param activity
	 * @param event_key
	 * @param event_value
	 * @param event_type
	 */
	public static void uploadSDKLoginSuccess(Activity activity,
			String event_key, String event_value, String event_type) {
		uploadAppsFlyer(activity, event_key, event_value, event_type);
	}

	/**
	 * 创建角色
	 * 
	 * @param ac
	 * @param event_key
	 * @param event_value
	 */
	public static void uploadRole(Activity ac, String event_key,
			String event_value) {
		uploadAppsFlyer(ac, event_key, event_value, "af_create_role");

		logger.logEvent("completed_create_role");
	}

	/**
	 * 游戏登陆成功
	 * 
	 * @param ac
	 */
	public static void uploadGameLoginSuccess(Activity ac) {
		// SDKSettings.uid is read at call time, so it must already hold the logged-in user's id.
		uploadAppsFlyer(ac, "uid", SDKSettings.uid, "af_login");

		logger.logEvent("game_login");
	}

	/**
	 * 教程
	 * 
	 * @param ac
	 */
	public static void uploadTutorial(Activity ac) {
		uploadAppsFlyer(ac, "uid", SDKSettings.uid, "af_tutorial");
		logger.logEvent("fb_mobile_tutorial_completion");
	}

	/**
	 * 充值上传
	 * 
	 * @param activity
	 * @param amount
	 *            总价
	 * @param level
	 *            等级
	 */
	public static void uploadPurchased(Activity activity, String amount,
			String level) {
		Map<String, Object> joValues = new HashMap<String, Object>();
		// The amount stays a String for AppsFlyer but is parsed as a double for Facebook below, so
		// a non-numeric amount throws NumberFormatException after the AppsFlyer event has already
		// been sent.
		joValues.put("af_revenue", amount);
		joValues.put("af_level", level);
		joValues.put("af_content_type", "tf");
		uploadAppsFlyer(activity, joValues, "purchase");

		// The currency is fixed to USD whatever the amount's source; for example "4.99" is logged
		// as BigDecimal 4.99 USD.
		logger.logPurchase(BigDecimal.valueOf(Double.parseDouble(amount)),
				Currency.getInstance("USD"));
	}

	/**
	 * 等级
	 * 
	 * @param activity
	 * @param level
	 */
	public static void uploadLevel(Activity activity, String level) {
		// This logs the same Facebook event as uploadFacebookLevel and also sends an AppsFlyer
		// event.
		uploadAppsFlyer(activity, "level", level, "af_speciallevel_1");

		Bundle parameters = new Bundle();
		parameters.putString("fb_level", level);
		logger.logEvent("fb_mobile_level_achieved", parameters);
	}

	/**
	 * 等级，只调用facebook sdk接口
	 * 
	 * @param level
	 */
	public static void uploadFacebookLevel(String level) {
		// This reaches only Facebook, so it needs no Activity, but it still needs init to have
		// run.
		Bundle parameters = new Bundle();
		parameters.putString("fb_level", level);
		logger.logEvent("fb_mobile_level_achieved", parameters);
	}

	/**
	 * 设置appsflyer uuid
	 * 
	 * @param id
	 *            user uuid
	 */
	public static void setAppsFlyerId(String id) {
		// Each call overwrites the previous customer user id.
		AppsFlyerLib.getInstance().setCustomerUserId(id);
	}

	private static void uploadAppsFlyer(Activity ac, String eventKey,
			String eventValue, String eventType) {
		// The key, value and type are logged before sending, and the resulting map always has
		// exactly one entry.
		LandezaLog.i("eventKey:" + eventKey + "\neventValue:" + eventValue
				+ "\neventType:" + eventType);
		Map<String, Object> joValues = new HashMap<String, Object>();
		joValues.put(eventKey, eventValue);
		AppsFlyerLib.getInstance().trackEvent(ac.getApplicationContext(),
				eventType, joValues);
	}

	private static void uploadAppsFlyer(Activity ac,
			Map<String, Object> eventMap, String eventType) {
		// The caller's map is passed as it is, so its keys become the event's parameter names.
		AppsFlyerLib.getInstance().trackEvent(ac.getApplicationContext(),
				eventType, eventMap);
	}
}
