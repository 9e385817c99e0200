/*
 * Singleton entry point for a game SDK that keeps the host Activity, the server endpoints and the
 * login state, and exposes login, pay, role upload, exit and analytics calls. initSDK records the
 * endpoint URLs and starts PermissionActivity; initSdk then loads settings and runs initLogic,
 * which may switch the base URL, starts Facebook and crash reporting, loads pending pay requests
 * from the payorder table and starts the retry thread. That thread wakes every 30 seconds and
 * resends the head of the database queue, or of the in-memory payList when the database queue is
 * empty, under the payList lock. Login, pay and uploadUserInfo run on the UI thread and do their
 * work only while isLogined is true. logOut and a confirmed exit set isStop to end the retry loop,
 * and login starts a new loop if the old thread has finished.
 */
package com.landeza.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.from.installapk.platform.TapfunsPlatform;
import com.sdk.thirdproject.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.landeza.activity.PermissionActivity;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.constant.UploadType;
import com.landeza.login.LoginMethod;
import com.landeza.pay.PayMethod;
import com.landeza.sdk.callback.ExitCallback;
import com.landeza.sdk.callback.InitCallback;
import com.landeza.sdk.callback.LoginCallback;
import com.landeza.sdk.callback.LogoutCallback;
import com.landeza.sdk.callback.PayCallback;
import com.landeza.util.CallbackUtil;
import com.landeza.util.CommonUtils;
import com.landeza.util.DatabaseHelper;
import com.landeza.util.DialogUtils;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.LandezaToast;
import com.landeza.util.UploadUtils;
import com.landeza.window.ExitGameDialog;
import com.landeza.window.FloatViewService;
import com.landeza.window.GameWebView;
import com.landeza.window.NoticeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LandezaSDK {
	public LoginMethod loginMethod;
	public PayMethod pay;
	/**
	 * Checked by login, pay, uploadUserInfo and logOut; this class only clears it, in logOut, and
	 * outside callers set it through setLoginState or directly.
	 */
	public boolean isLogined = false;
	private InitCallback callback;
	private String TAG = "deepseasdk";
	private ExitGameDialog dialog;
	/**
	 * Written on the UI thread and read by the retry thread's loop; volatile makes the new value
	 * visible to that thread without a lock.
	 */
	private volatile boolean isStop = false; // default false
	/**
	 * Set only by the constructor, so it holds the Activity passed to the getInstance call that
	 * created the current instance.
	 */
	private static Activity sActivity;
	/**
	 * Cleared when exit is confirmed, so the next getInstance call builds a fresh instance around
	 * its own Activity.
	 */
	private static LandezaSDK sdkInstance = null;
	private String roleInfoUrl;
	private static String initUrl;
	private String basePayUrl;
	private String uid;
	/**
	 * Pending pay request strings kept in memory; this class adds none, and processLostPay takes
	 * index 0 and removes it on success or after five failed tries.
	 */
	public static ArrayList<String> payList = new ArrayList<String>();// 掉单list
	/**
	 * Kept in step with payList: the callback at index 0 belongs to the request at index 0, and
	 * the two are removed together.
	 */
	public static ArrayList<PayCallback> payCallBackList = new ArrayList<PayCallback>();
	/**
	 * Filled by initLogic from the payorder table, newest first, and drained before payList is
	 * looked at.
	 */
	private static ArrayList<String> payListInDatabase = new ArrayList<String>(); // 掉单本地持久化list
	private Thread chargeThread;
	/**
	 * Attempt counter for whichever queue head is being resent; both queues share it, and it is
	 * reset to 0 on success or on giving up.
	 */
	private int count = 0;
	/**
	 * Created on first use by facebookOrder and reused after that.
	 */
	private AppEventsLogger logger = null;
	private String roleLoginFeedbackUrl;

	public InitCallback getCallback() {
		return callback;
	}

	public void setCallback(InitCallback callback) {
		this.callback = callback;
	}

	private LandezaSDK(Activity context) {
		sActivity = context;
	}

	/**
	 * Synchronized so two threads cannot create two instances; once an instance exists, the
	 * context argument is ignored, and the error line is logged every time an instance is created,
	 * including the first.
	 */
	public static synchronized LandezaSDK getInstance(Activity context) {
		if (sdkInstance != null) {
			return sdkInstance;
		} else {
			LandezaLog.e("initialization is failed or called before init.");
			sdkInstance = new LandezaSDK(context);
			return sdkInstance;
		}
	}

	public static Activity getSDKActivity() {
		return sActivity;
	}

	/**
	 * 判断是否启动小游戏
	 * 
	 * @return
	 */
	public static boolean isStartSmallGame() {
		return TapfunsPlatform.getIntance().getGameFlag();
	}

	/**
	 * 启动小游戏
	 */
	public static void StartSmallGame(Context context) {
		Intent intent = new Intent(context, GameWebView.class);
		context.startActivity(intent);
	}

	/**
	 * 初始化
	 * 
	 * @param isDebug
	 *            是否开启调试模式
	 *            isLandscape 是否为横屏 横屏为true ,竖屏为false。
	 */
	public void initSDK(final Activity context, final boolean isLandscape, InitCallback callback, boolean isDebug,
			boolean isYatai) {
		// 如果isDebug不为true，继续检查是否存在调试目录
		SDKSettings.isDebug = isDebug || isTapfunsDebugDirExist();

		// These URLs come from Constant.BaseUrl as it stands now; initLogic may later replace
		// three of them, though not initUrl.
		initUrl = Constant.BaseUrl + "api/login_ini.php";
		roleInfoUrl = Constant.BaseUrl + "api/role_login.php";
		basePayUrl = Constant.BaseUrl + "api/pay.php?";
		roleLoginFeedbackUrl = Constant.BaseUrl + "api/role_login_feedback.php?";

		setCallback(callback);
		SDKSettings.isLandscape = isLandscape;

		// The bundle carries the raw isDebug argument, not the value combined with the debug
		// directory check above.
		Intent intent = new Intent(context, PermissionActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("isDebug", isDebug);
		mBundle.putBoolean("isYatai", isYatai);
		intent.putExtras(mBundle);

		context.startActivity(intent);
	}

	public boolean initSdk(final Context context, InitCallback callback, boolean isDebug, boolean isYatai) {
		try {
			// UploadUtils is set up only when the settings listener reports success, and it uses
			// sActivity rather than the context passed in.
			SDKSettings.initSetting(context, new SDKSettings.InitSettingListener() {
				@Override
				public void initSuccess() {
					UploadUtils.init(sActivity);
				}
			});

			// Any exception thrown here, including a ClassCastException when the context is not an
			// Activity, is caught below and turned into a toast and a false return.
			initLogic(context, callback, isDebug, isYatai);
			String name = PreferencesUtils.getString(context, "username");
			// A missing key reads as true, so only the first run on a device sees true; the stored
			// false then applies to every later run.
			boolean isFirstRun = PreferencesUtils.getBoolean(context, "isFirstRun", true);
			SDKSettings.isFirstRun = isFirstRun;
			if (isFirstRun) {
				PreferencesUtils.putBoolean(context, "isFirstRun", false);
			}

			TapfunsPlatform.getIntance().tapfunsInitGoogleBill(context, name, SDKSettings.isDebug, isYatai, true,
					SDKSettings.channelId, SDKSettings.gameId);

			return true;
		} catch (Exception e) {
			LandezaLog.e("Constant.INIT_FAILED : " + e.toString());
			LandezaToast.show(context, context.getString(R.string.shsdk_init_fail));
			return false;
		}
	}

	private void initLogic(final Context context, InitCallback callback, boolean isDebug, boolean isYatai) {
		LandezaLog.i("sdk init start, is it center test : " + SDKSettings.isCenterTest);

		// SDKSettings.isDebug was already set by initSDK, which also counts the debug directory,
		// so this branch can run even when the isDebug argument is false.
		if (SDKSettings.isDebug) {
			String debug = "当前开发环境\n正式环境请关闭调试信息\n在初始化中将isDebug设置为false";
			Toast.makeText(context, debug, Toast.LENGTH_LONG).show();
			Log.e("SHLog", debug);

			// FaceBook SDK Debug Enable
			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		}

		// Changes the static Constant.BaseUrl as well, so any other code that builds URLs from it
		// afterwards also uses the BaseUrl_Asia_Pacific host.
		if (isYatai) {
			Constant.BaseUrl = Constant.BaseUrl_Asia_Pacific;
			roleInfoUrl = Constant.BaseUrl_Asia_Pacific + "api/role_login.php";
			basePayUrl = Constant.BaseUrl_Asia_Pacific + "api/pay.php?";
			roleLoginFeedbackUrl = Constant.BaseUrl_Asia_Pacific + "api/role_login_feedback.php?";
			SDKSettings.isYatai = true;
		}

		// Checked after the isYatai branch, so when both flags are set the center-test URLs win.
		if (SDKSettings.isCenterTest) {
			Constant.BaseUrl = Constant.BaseUrl_CENTER_TEST;
			roleInfoUrl = Constant.BaseUrl_CENTER_TEST + "api/role_login.php";
			basePayUrl = Constant.BaseUrl_CENTER_TEST + "api/pay.php?";
			roleLoginFeedbackUrl = Constant.BaseUrl_CENTER_TEST + "api/role_login_feedback.php?";
		}

		FacebookSdk.sdkInitialize(context.getApplicationContext());
		// 应用内置第三方bugly SDK，上传崩溃信息到bugly
		CrashReport.initCrashReport(context.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		// Rows are appended to the static list without clearing it first, so the newest request
		// ends up at index 0, the one processLostPay resends first.
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String qurey_sql = "select request from payorder order by time desc";
		Cursor cursor = db.rawQuery(qurey_sql, null);
		while (cursor.moveToNext()) {
			String request = cursor.getString(0);
			payListInDatabase.add(request); // 保存到掉单list
		}
		cursor.close();
		db.close();
		LandezaLog.w("payListInDatabase---size=" + payListInDatabase.size());

		// The cast requires an Activity, since the retry thread's callbacks build dialogs and
		// toasts on it.
		processRecharge((Activity) context);// 处理充值
	}

	/**
	 * 登录
	 */
	public void login(final Context context, final LoginCallback callback) {
		LandezaLog.i("sdk login start");

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 判断是否已经登录
				if (isLogined) {
					LandezaToast.show(context, context.getString(R.string.shsdk_need_logout));
				} else {
					// isStop is reset first. If the old thread is still alive, for example asleep,
					// it simply keeps looping, and a new thread starts only when the old one has
					// ended, so two loops never run at once.
					isStop = false;// 注销后重新登录，掉单处理线程已结束则重启
					if (chargeThread != null && !chargeThread.isAlive()) {
						processRecharge((Activity) context);
					}
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
					// The callback is stored while still on the UI thread, so it is in place
					// before LoginActivity can start running.
					CallbackUtil.setLoginCallback(callback);
				}
			}
		});
	}

	/**
	 * 设置用户ID
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 获取用户登录状态
	 * 
	 * @return
	 */
	public boolean getLoginState() {
		return isLogined;
	}

	/**
	 * 设置用户登录状态
	 * 
	 * @param bflag
	 */
	public void setLoginState(boolean bflag) {
		isLogined = bflag;
	}

	/*
	 * 处理充值结果丢失
	 */
	private void processRecharge(final Activity activity) {

		// The loop checks isStop only between passes, so a stop request takes effect after the
		// current sleep, up to 30 seconds later.
		chargeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int i = 0;
				while (!isStop) {
					i++;
					// Holding the payList lock during a pass keeps the queue heads from changing
					// while a request is chosen; the HTTP callbacks take the same lock before
					// removing items.
					synchronized (payList) {
						processLostPay(activity, i);// 处理掉单
					}
					try {
						// An interrupt only prints its stack trace, and the loop goes on until
						// isStop is true.
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		chargeThread.start();
	}

	/**
	 * Sends at most one request per pass: the database queue's head first, and the payList head
	 * only when the database queue is empty.
	 */
	private void processLostPay(final Activity activity, int i) {

		final int sizeInDatabase = payListInDatabase.size();// 掉单本地持久化的个数
		if (sizeInDatabase > 0) {
			// count goes up on every pass, even while an earlier request for the same item is
			// still in flight, so the five-try limit counts passes rather than completed failures.
			count++;
			LandezaLog.e("处理本地数据库掉单-----------" + count);
			final String request = payListInDatabase.get(0);
			String url = basePayUrl + request;
			// 把url的%3D 替换成 = ，%26 替换成 &
			url = url.replace("%3D", "=").replace("%26", "&");

			AsyncHttp.doPostAsync(AsyncHttp.GET, url, null, new ShHttpResponse(sActivity, "") {
				@Override
				public void onSuccess(int code, String msg) {

					LandezaLog.e("处理本地数据库掉单成功！！！");
					Toast.makeText(activity, activity.getString(R.string.shsdk_process_lostpay_success_indatabase), Toast.LENGTH_LONG)
							.show();
					// Removes the row from both the database and the list, so the request is not
					// reloaded on the next start.
					synchronized (payList) {
						count = 0;
						excuteDeleteItem(activity, request);// 处理完成后删除数据库中该项item
						payListInDatabase.remove(request);
					}
				}

				@Override
				public void onError(int code, String msg) {
					// Errors with count below 5 change nothing, so the same head item is sent
					// again on the next pass; on the fifth try the item is dropped from the list
					// and the table.
					if (count >= 5) {
						LandezaLog.e("处理本地数据库掉单失败，并且超过5次，不再重发！！！");
						Toast.makeText(activity, activity.getString(R.string.shsdk_process_lostpay_failed_indatabase),
								Toast.LENGTH_LONG).show();
						synchronized (payList) {
							count = 0;
							excuteDeleteItem(activity, request);
							payListInDatabase.remove(request);
						}

						DialogUtils.showOkDialog(activity, "Poor network environment", "Please make sure your network is perfect.\n" + activity.getString(R.string.shsdk_process_lostpay_failed_indatabase), "Confirm");
					}
				}
			});
		} else {
			int size = payList.size();// 实时处理
			if (size > 0) {
				LandezaLog.e("处理实时掉单" + "-----------");
				count++;
				LandezaLog.e("处理实时掉单-----------" + count);
				final String request = payList.get(0);
				String url = basePayUrl + request;
				// 把url的%3D 替换成 = ，%26 替换成 &
				url = url.replace("%3D", "=").replace("%26", "&");
				// Taken by index 0 to match the request taken from payList at the same index.
				final PayCallback callBack = payCallBackList.get(0);

				AsyncHttp.doPostAsync(AsyncHttp.GET, url, null, new ShHttpResponse(sActivity, "") {
					@Override
					public void onSuccess(int code, String msg) {
						LandezaLog.e("处理实时掉单成功！！！");
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Tip");
						builder.setMessage(activity.getString(R.string.shsdk_process_lostpay_success_inruntime));
						builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
						// The caller's callback is told of success before the request is removed
						// from the queues.
						callBack.onPaySuccess(code, msg);

						synchronized (payList) {
							// Also deletes any database row with the same request text, in case it
							// was stored there as well.
							excuteDeleteItem(activity, request);// 处理完成后删除数据库中该项item
							// The callback is removed only when the request was still in the list,
							// which keeps the two lists in step.
							if (payList.remove(request)) {
								payCallBackList.remove(callBack);
							}
							count = 0;
						}
					}

					@Override
					public void onError(int code, String msg) {
						if (count >= 5) {
							LandezaLog.e("处理实时掉单失败，并且超过5次，不再重发！！！");
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("Tip");
							builder.setMessage(activity.getString(R.string.shsdk_process_lostpay_failed_inruntime));
							builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
							// On giving up, only the in-memory pair is removed here and count is
							// reset, so the next pass moves on to the next request.
							synchronized (payList) {
								if (payList.remove(request)) {
									payCallBackList.remove(callBack);
								}
								count = 0;
							}

							DialogUtils.showOkDialog(activity, "Poor network environment", "Please make sure your network is perfect.\n" + activity.getString(R.string.shsdk_process_lostpay_failed_inruntime), "Confirm");
						}
					}
				});
			}
		}

	}

	/**
	 * 从数据库中删除记录
	 * 
	 */
	public static void excuteDeleteItem(Activity activity, String request) {
		// Opens a new helper for each call and deletes every row whose request text matches,
		// passing the text as a bound argument.
		DatabaseHelper dbhelper = new DatabaseHelper(activity);
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String sql = "delete from payorder where request = ?";
		db.execSQL(sql, new Object[] { request });
		db.close();
	}

	/**
	 * 向数据库中写入记录
	 * 
	 */
	public static void excuteSql(Activity activity, String request) {
		DatabaseHelper dbhelper = new DatabaseHelper(activity);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// The insert time orders rows newest first when initLogic loads them.
		long time = System.currentTimeMillis();
		String insert_sql = "insert into payorder(request,time) values(?,?)";
		try {
			// Any insert error is swallowed, so a failed insert leaves no row and the caller gets
			// no sign of it.
			db.execSQL(insert_sql, new Object[] { request, String.valueOf(time) });
		} catch (Exception e) {

		}
		db.close();
	}

	/*
	 * 检查是否存在调试目录
	 */
	public boolean isTapfunsDebugDirExist() {
		// 扩展卡的路径
		String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

		// The directory is looked for at the root of external storage; if it exists, initSDK turns
		// on debug mode even when its isDebug argument is false.
		File file = new File(SDCardRoot + "TapfunsDebug" + File.separator);
		return file.exists();
	}

	/**
	 * 支付
	 */
	public void pay(final HashMap<String, Object> map, final PayCallback callback, final Context context) {
		LandezaLog.i("sdk pay start");

		// A missing, non-String or non-numeric "pay_money" throws here on the caller's thread,
		// before anything is posted to the UI thread.
		long mPrice = Long.valueOf((String) map.get("pay_money"));
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isLogined) {
					// The callback is stored before the dialog starts the payment, so it is in
					// place for whatever result the payment reports.
					CallbackUtil.setCallback(callback);
					PayDialog payDialog = new PayDialog(context, R.style.progress_dialog, map);

					payDialog.initPay();
				} else {
					LandezaToast.show(context, context.getString(R.string.shsdk_need_login));
				}
			}
		});
	}

	/**
	 * 生命周期
	 */
	/**
	 * 方法说明:游戏启动执行onStart ()方法
	 */
	public void sdkOnStart(Activity context) {
		LandezaLog.i("sdk OnStart");
	}

	/**
	 * 方法说明:游戏窗口焦点改变时调用
	 */
	public void sdkOnWindowFocusChanged(Activity context, boolean hasFocus) {
		LandezaLog.i("sdkOnWindowFocusChanged");
	}

	/**
	 * 方法说明:游戏暂停时调用
	 */
	public void sdkOnPause(Activity context) {
		// The JSON built here goes nowhere in this method, and a put failure is only printed.
		long time = System.currentTimeMillis();
		JSONObject joInfo = new JSONObject();
		try {
			joInfo.put("sdkOnPause", "1");
			joInfo.put("timeStamp", time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		LandezaLog.i("sdk OnPause");
	}

	/**
	 * 方法说明:游戏被暂停后重新启动时调用
	 */
	public void sdkOnResume(Activity context) {
		long time = System.currentTimeMillis();
		JSONObject joInfo = new JSONObject();
		try {
			joInfo.put("sdkOnResume", "1");
			joInfo.put("timeStamp", time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		LandezaLog.i("sdk OnResume");
	}

	/**
	 * 方法说明:游戏被停止后执行onStop ()方法
	 */
	public void sdkOnStop(Activity context) {
		LandezaLog.i("sdk OnStop");
	}

	/**
	 * 方法说明:游戏关闭时调用
	 */
	public void sdkOnDestroy(Activity context) {
		long time = System.currentTimeMillis();
		JSONObject joInfo = new JSONObject();
		try {
			joInfo.put("sdkOnDestroy", "1");
			joInfo.put("timeStamp", time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		LandezaLog.i("sdk OnDestroy");

		// 销毁悬浮框
		destroyFloatViewService(context);

		LandezaLog.e("FloatWindosService is destroyed");

	}

	/**
	 * 用户注销
	 * 
	 * @param context
	 */
	public void logOut(Context context, LogoutCallback callback) {
		// Needs both a logged-in state and a non-null loginMethod; when loginMethod is null,
		// nothing happens and the callback is never called.
		if (isLogined) {
			if (loginMethod != null) {
				LandezaLog.i("sdk logOut");

				isLogined = false;
				// Ends the retry loop after its current sleep; the next login starts a new one.
				isStop = true;
				destroyFloatViewService((Activity) context);

				callback.onLogoutSuccess();
			}

		} else {
			LandezaToast.show(context, context.getString(R.string.shsdk_need_login));
		}

	}

	/**
	 * 方法说明:回调
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		long time = System.currentTimeMillis();
		JSONObject joInfo = new JSONObject();
		try {
			joInfo.put("handleResult", "1");
			joInfo.put("timeStamp", time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		LandezaLog.i("sdk handleResult");

		Log.i("tapfuns", "SDKEntry handleResult GOOGLPLAYPAY===============" + requestCode);
		// Activity results go to the payment handler only after it has been set; otherwise they
		// are only logged.
		if (pay != null) {
			Log.i("tapfuns", "SDKEntry handleResult===============");
			pay.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 退出游戏
	 * 
	 * @param context
	 * @param callback
	 */
	public void exitGame(Context context, final ExitCallback callback) {

		// Built on sActivity, not on the context argument, so the dialog belongs to the Activity
		// the instance was created with.
		ExitGameDialog.Builder builder = new ExitGameDialog.Builder(sActivity);
		if (SDKSettings.isLandscape) {
			// Landscape uses the 350 by 200 dp layout, portrait the 300 by 200 dp one; both
			// branches handle buttons the same way.
			dialog = builder.view(R.layout.landeza_exit_dl_l).widthdp(350).heightdp(200).style(R.style.exit_dialog)
					.addViewOnclick(R.id.btn_yes, new View.OnClickListener() {
						public void onClick(View v) {
							LandezaLog.i("sdk exitGame");

							isStop = true;
							// Dropping the singleton makes the next getInstance build a new
							// instance; the static pay queues keep their contents.
							sdkInstance = null;

							dialog.dismiss();
							destroyFloatViewService(sActivity);
							callback.onExit(true);
						}
					}).addViewOnclick(R.id.btn_no, new View.OnClickListener() {
						public void onClick(View v) {
							LandezaLog.i("sdk exitGame cancle");

							// Cancelling clears isStop but does not restart a retry thread that
							// has already ended.
							isStop = false;
							dialog.dismiss();
							callback.onExit(false);
						}
					}).build();
			dialog.show();
		} else {
			dialog = builder.view(R.layout.landeza_exit_dl_p).widthdp(300).heightdp(200).style(R.style.exit_dialog)
					.addViewOnclick(R.id.btn_yes, new View.OnClickListener() {
						public void onClick(View v) {
							LandezaLog.i("sdk exitGame");

							isStop = true;
							sdkInstance = null;

							dialog.dismiss();
							destroyFloatViewService(sActivity);
							callback.onExit(true);
						}
					}).addViewOnclick(R.id.btn_no, new View.OnClickListener() {
						public void onClick(View v) {
							LandezaLog.i("sdk exitGame cancle");

							isStop = false;
							dialog.dismiss();
							callback.onExit(false);
						}
					}).build();
			dialog.show();
		}
	}

	/**
	 * 角色登陆反馈接口 不区分充值，已充值角色传1，未充值角色传0
	 * 
	 * @param server_id
	 * @param bstatus
	 * @param uname
	 *            游戏登录返回的uname
	 */
	public void role_login_feedback(String uname, int server_id, boolean bstatus) {
		// Only negative ids are rejected; zero is accepted.
		if (server_id < 0) {
			LandezaToast.dshow(sActivity, "Role login feedback ServerId is invalid.");
			LandezaLog.e("Role login feedback ServerId is invalid.");
			return;
		}

		String status = "0";
		if (bstatus) {
			status = "1";
		}

		JSONObject jo = new JSONObject();
		try {
			jo.put("uname", uname);
			jo.put("game_code", SDKSettings.gameId);
			jo.put("server_id", server_id);
			jo.put("status", status);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The payload is JSON, then Base64, then URL encoded, so it can travel as a single query
		// value.
		String baseInfo = CommonUtils.getBase64(jo.toString());
		String feedback_info = CommonUtils.toURLEncoded(baseInfo);

		// Keys are in alphabetical order. With gameId 7, server 3, status "1" and uname "bob", the
		// MD5 input is "game_code=7&server_id=3&status=1&uname=bob".
		String s = "game_code=" + SDKSettings.gameId + "&server_id=" + server_id + "&status=" + status + "&uname=" + uname;
		String sign = CommonUtils.getMD5(s);

		LandezaLog.i("sdk role_login_feedback" + "\nuname:" + uname + "\n,server_id:" + server_id + "\n,game_code:" + SDKSettings.gameId
				+ "\n,status:" + status + "\n,feedback_info:" + feedback_info + "\n,sign:" + sign + ".");
		LandezaToast.dshow(sActivity, "sdk role_login_feedback" + "\n,uname:" + uname + "\n,server_id:" + server_id + "\n,game_code:"
				+ SDKSettings.gameId + "\n,status:" + status + "\n,feedback_info:" + feedback_info + "\n,sign:" + sign + ".");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("feedback", feedback_info);
		map.put("sign", sign);
		AsyncHttp.doPostAsync(AsyncHttp.GET, roleLoginFeedbackUrl, map, new ShHttpResponse(sActivity, "") {
			@Override
			public void onSuccess(int code, String message) {
				// A code of 0 is success; any other code is shown to the user, and transport
				// errors are ignored.
				if (code == 0) {
					LandezaToast.dshow(sActivity, "Role login feedback Success!");
				} else {

					LandezaToast.show(sActivity, "role_login_feedback failed." + "\ncode=" + code + ",message=" + message);

				}
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
	}

	/**
	 * 更新用户信息
	 * 
	 * @param context
	 * @param roleId
	 * @param roleName
	 * @param roleLevel
	 * @param serverId
	 * @param serverName
	 * @param hasGold
	 * @param vipLevel
	 * 
	 */
	public void uploadUserInfo(int type, final Context context, final String roleId, final String roleName,
			final String roleLevel, final String serverId, final String serverName, final String hasGold,
			final String vipLevel) {
		LandezaLog.i("sdk uploadUserInfo" + ",type:" + type + ",roleId:" + roleId + ",roleName:" + roleName + ",roleLevel:"
				+ roleLevel + ",serverId:" + serverId + ",serverName:" + serverName + ",hasGold:" + hasGold
				+ ",vipLevel:" + vipLevel + ".");

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isLogined) {
					String stype = "";
					// Each type sends its own analytics event and sets the server type string;
					// TUTORIAL leaves that string empty.
					if (type == UploadType.CREATEROLE) {
						LandezaLog.i("deepsea------------------------uploadUserInfo--CREATEROLE");
						UploadUtils.uploadRole(sActivity, "roleId", roleId);
						stype = "createRole";
					} else if (type == UploadType.ENTERGAME) {
						LandezaLog.i("deepsea------------------------uploadUserInfo--ENTERGAME");
						UploadUtils.uploadGameLoginSuccess(sActivity);
						stype = "enterGame";
					} else if (type == UploadType.EXITGAME) {
						LandezaLog.i("deepsea------------------------uploadUserInfo--EXITGAME");
						stype = "exitGame";
					} else if (type == UploadType.LEVELUP) {
						LandezaLog.i("deepsea------------------------uploadUserInfo--LEVELUP");
						UploadUtils.uploadLevel(sActivity, roleLevel);
						stype = "levelUp";
					} else if (type == UploadType.TUTORIAL) {
						UploadUtils.uploadTutorial(sActivity);
					}

					LandezaLog.i("deepsea------------------------uploadUserInfo");
					// The analytics events above are already sent before this check, so they go
					// out even when a required field is missing; hasGold and vipLevel are not
					// checked.
					if (judgeStrNull(roleId) || judgeStrNull(roleName) || judgeStrNull(roleLevel)
							|| judgeStrNull(serverId) || judgeStrNull(serverName)) {
						LandezaToast.show(context, context.getString(R.string.shsdk_param_miss));
						return;
					}

					// Keys are in alphabetical order, the same fields that go into the JSON below,
					// so the server can rebuild the string and compare MD5 values.
					String pre_str = "channel_code=" + SDKSettings.channelId + "&game_code="
							+ SDKSettings.gameId + "&level=" + roleLevel + "&role_id=" + roleId + "&role_name="
							+ roleName + "&server_id=" + serverId + "&type=" + stype + "&uname=" + SDKSettings.uname;
					String sign = CommonUtils.getMD5(pre_str);

					JSONObject jo = new JSONObject();
					try {
						jo.put("game_code", SDKSettings.gameId);
						jo.put("channel_code", SDKSettings.channelId);

						jo.put("uname", SDKSettings.uname);
						jo.put("role_id", roleId);
						jo.put("role_name", roleName);
						jo.put("server_id", serverId);
						jo.put("level", roleLevel);
						jo.put("type", stype);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					LandezaLog.i("jo.toString:" + jo.toString());

					String baseInfo = CommonUtils.getBase64(jo.toString());
					String info = CommonUtils.toURLEncoded(baseInfo);
					String url = roleInfoUrl + "?role_login=" + info + "&sign=" + sign;
					LandezaLog.i("shsdk_upload_ing url:" + url);

					LandezaToast.dshow(context, "pre_str:" + pre_str + "\njo.toSTring:"
							+ jo.toString() + "\nrole_login:" + info + "\nsign:" + sign);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("role_login", info);
					map.put("sign", sign);
					// The request goes to roleInfoUrl with the map as parameters; the URL built
					// above is used only for logging.
					AsyncHttp.doPostAsync(AsyncHttp.GET, roleInfoUrl, map, new ShHttpResponse((Activity) context,
							context.getString(R.string.shsdk_upload_ing)) {
						@Override
						public void onSuccess(int code, String message) {
							// Only a non-zero server code is reported; transport errors are
							// ignored.
							if (code != 0) {
								LandezaToast.show(context, context.getString(R.string.shsdk_upload_fail) + "code="
										+ code + ",message=" + message);
							}
						}

						@Override
						public void onError(int code, String msg) {
						}
					});
				} else {
					LandezaToast.show(context, context.getString(R.string.shsdk_need_login));
				}
			}
		});

	}

	// 上报购买
	public void uploadPurchased(String amount, String level) {
		// The amount is taken as hundredths, so "1999" becomes 19.99 and is sent as "19.99"; a
		// non-numeric amount throws NumberFormatException.
		double dAmount = Double.valueOf(amount) / 100;
		String sAmount = String.valueOf(dAmount);

		UploadUtils.uploadPurchased(sActivity, sAmount, level);
	}

	/*
	 * 显示游戏公告
	 */
	public void showNotice(final Activity activity) {

		// Uses sActivity for both the thread and the dialog; the activity argument is not used.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				NoticeDialog.Builder builder = new NoticeDialog.Builder(sActivity);

				NoticeDialog dialog = builder.view(R.layout.landeza_wv_notice).widthdp(300).heightdp(400)
						.style(R.style.notice_dialog).build();
				dialog.show();
			}
		});
	}

	private boolean judgeStrNull(String str) {
		// Only null and the empty string count as missing; a string of spaces passes.
		return ((str == null) || (str.equals("")));
	}

	/*
	 * 停止悬浮窗服务
	 */
	public void destroyFloatViewService(Activity activity) {
		Intent intent = new Intent(activity, FloatViewService.class);
		// Stopping a service that is not running does nothing, so logout, exit and destroy can all
		// call this.
		activity.stopService(intent);

	}

	/*
	 * 启动悬浮窗服务，需在initsdk之后调用
	 */
	public static void createFloatViewService() {
		// Static and based on sActivity, so an instance must already exist; the service is started
		// before its popup manager is set up.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(sActivity, FloatViewService.class);
				sActivity.startService(intent);
				FloatViewService.initPopupWindowManager(sActivity);
			}
		});

	}

	/**
	 * 调用facebook-server-side-api接口
	 */
	public void facebookMarketApi(String url, HashMap<String, String> map) {
		// Sends a POST and shows a toast with the code and message on both success and error.
		AsyncHttp.doPostAsync(AsyncHttp.POST, url, map, new ShHttpResponse(sActivity,
				sActivity.getString(R.string.shsdk_facebookmarketapi_ing)) {
			@Override
			public void onSuccess(int code, String msg) {
				LandezaToast.show(sActivity, sActivity.getString(R.string.shsdk_facebookmarketapi_success) + ",\n" + "code="
						+ code + ",\n" + "msg=" + msg);
			}

			@Override
			public void onError(int code, String msg) {
				LandezaToast.show(sActivity, sActivity.getString(R.string.shsdk_facebookmarketapi_fail) + ",\n" + "code="
						+ code + ",\n" + "msg=" + msg);
			}

		});
	}

	/**
	 * 应用安装时调用facebook-server-side-api接口
	 */
	public void facebookMarketAppInstall() {
		// The Graph activities URL is built from the configured Facebook id, and the install event
		// carries the stored advertising id.
		String url = "https://graph.facebook.com/" + SDKSettings.facebook_id + "/activities";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("event", "MOBILE_APP_INSTALL");
		map.put("advertiser_id", SDKSettings.google_advertising_id);
		map.put("advertiser_tracking_enabled", "1");
		map.put("application_tracking_enabled", "1");

		facebookMarketApi(url, map);
	}

	/**
	 * facebook上报加入购物车事件
	 * 
	 * @param price
	 * @param currency
	 */
	public void facebookOrder(long price, String currency) {
		Bundle bundle = new Bundle();
		bundle.putString("fb_currency", currency);
		bundle.putString("fb_content_type", "product");
		// Created on first use so the logger is tied to sActivity; later calls reuse it.
		if (logger == null) {
			logger = AppEventsLogger.newLogger(sActivity);
		}
		// The price is passed as the event's value to sum, and the currency goes in the parameters
		// bundle.
		logger.logEvent("fb_mobile_add_to_cart", price, bundle);
	}

	///////////////////////// 检测参数与接口/////////////////////////////
	protected void checkParamsAndInterface(String url, HashMap<String, String> map) {
		LandezaLog.e("checkParamsAndInterface, SDKSettings.isDebug:" + SDKSettings.isDebug);
		// Runs only in debug mode; a non-zero code or a transport error is shown as a toast.
		if (SDKSettings.isDebug) {
			AsyncHttp.doPostAsync(AsyncHttp.GET, url, map, new ShHttpResponse(sActivity, "checkParamsAndInterface") {
				@Override
				public void onSuccess(int code, String message) {
					if (code != 0) {
						LandezaToast.show(sActivity, "checkParamsAndInterface Failed" + "code=" + code + ",message="
								+ message);
					}
				}

				@Override
				public void onError(int code, String msg) {
					LandezaToast.show(sActivity, "checkParamsAndInterface onError" + "code=" + code + ",message="
							+ msg);
				}
			});
		}
	}
}
