/*
 * Shows a full-screen payment dialog for an order described by a caller-supplied map. initPay
 * copies the order fields from the map, sets up the WebView, signs the fields and sends them to
 * the init endpoint. The asynchronous reply goes to payInitSuccess, which shows the dialog and
 * then either starts Google billing or loads the web payment page for the returned SDK order
 * number. The page reports back through a JavaScript object named "sdk", whose methods call the
 * shared PayCallback and close the dialog. initPay must be called after construction, because the
 * dialog becomes visible only once the init request succeeds.
 */
package com.landeza.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.from.installapk.CallBack.GooglePurchPlugCallBack;
import com.from.installapk.platform.TapfunsPlatform;
import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.pay.GooglePay;
import com.landeza.pay.PayMethod;
import com.landeza.sdk.callback.PayCallback;
import com.landeza.util.CallbackUtil;
import com.landeza.util.CommonUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.LandezaToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialog extends Dialog {
	private WebSettings ws = null;
	/**
	 * basePayUrl receives the signed order parameters, and payUrl is the page loaded with the SDK
	 * order number.
	 */
	private String basePayUrl = Constant.BaseUrl+"api/pay_ini.php";
	private String payUrl = Constant.BaseUrl+"api/hw_payment_v2.php";
	private WebView webView;
	private Context context;
	private PayMethod pay;
	private ProgressBar progressBar;
	private boolean isInited = false;
	private HashMap<String, Object> map;
	private PayCallback callback;
	/**
	 * pay_money converted from cents to currency units, so "1999" becomes 19.99.
	 */
	float f_money;
	
	/**
	 * sdk 订单号
	 */
	String sdkOrderNo;
	
	/**
	 * Filled from the "exchange" key of the init reply.
	 */
	String exchange;
	
   /**
    * CP 订单号
    */
   String orderNo;
	/**
	 * money 以分为单位
	 */
	String pay_money;
   /**
    * order_name    订单商品信息
    */
   String order_name;
   /**
    * uname 用户名
    */
   String uname;
	/**
	 * 订单描述
	 */
	String orderDes;
	/**
	 * 商品名
	 */
	String productName;
	/**
	 * Filled by initPay from the map keys of the same name, except roleName, which is read from
	 * "role_name".
	 */
	String uid,role_id,roleName,orderNo921,server_id,server_name,rsa,productId,role_level,ext,ext1;

	/**
	 * The layout is chosen from SDKSettings.isLandscape and set here, so that initPay's
	 * findViewById calls can find paywebview and progressBar.
	 */
	public PayDialog(Context context, int theme,HashMap<String, Object> map) {
		super(context, theme);
		this.map = map;
		this.context = context;
		if (SDKSettings.isLandscape) {
			setContentView(R.layout.landeza_pay_dl_l);
		} else {
			setContentView(R.layout.landeza_pay_dl);
		}
	}

	/**
	 * Every map value is cast to String, so each entry must be a String or absent; any other type
	 * throws ClassCastException.
	 */
	public void initPay() {
		uid = (String) map.get("uid");// "uid"
		role_id = (String) map.get("role_id");// "role_id"
		role_level = (String) map.get("role_level");// "role_level"
		roleName = (String) map.get("role_name");// role_name
		server_id = (String) map.get("server_id");// "server_id"
		server_name = (String) map.get("server_name");// "server_name"
		orderNo = (String) map.get("game_no");//"game_no"
		pay_money = (String) map.get("pay_money");//"pay_money"
		orderDes = (String)map.get("order_desc");//"order_desc"
		uname = (String) map.get("uname");// "uname"
		productName = (String)map.get("product_name");//"product_name"
		rsa = (String) map.get("rsa");// "rsa"
		productId = (String) map.get("productId");// "productId"
		order_name = (String) map.get("order_name");// "order_name"
		ext = (String) map.get("ext");
		ext1 = (String) map.get("ext1");
		


		webView = (WebView) findViewById(R.id.paywebview);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		ws = webView.getSettings();
		ws.setAllowFileAccess(true);// 设置允许访问文件数据
		ws.setJavaScriptEnabled(true); // 支持js

		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 缓存级别
		ws.setBuiltInZoomControls(false);

		callback = CallbackUtil.getCallback();
		// The fields are joined with commas in a fixed order, and a missing value appears as the
		// text "null". The same string is Base64-encoded as pay_param and MD5-hashed as sign.
		String p_str = uname + ","+ SDKSettings.gameId +","+SDKSettings.channelId+"," + uid + "," + role_id + ","+ roleName +","+ server_id + "," + server_name + "," + orderNo +","+ pay_money +"," + order_name	+ "," + orderDes + "," +CommonUtils.getImei(context)+ ","+ext+","+ext1;
		String base64Url= CommonUtils.getBase64(p_str);
		String md5Url =CommonUtils.getMD5(p_str);
		LandezaLog.w("p_str:"+p_str+",\nbase64Url:"+base64Url +",\nmd5Url:" +md5Url);
		// pay_money must be an integer number of cents; a null or non-numeric value throws
		// NumberFormatException before any request is sent.
		f_money = Integer.parseInt(pay_money)/100f;
		LandezaLog.w("f_money="+f_money);
		// This local map shadows the field map, and only these four entries are sent.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_param", base64Url);
		map.put("sign", md5Url);
		map.put("version", SDKSettings.versionCode+"");
		map.put("level", role_level);
		// The context is cast to Activity here, so the dialog must be built with an Activity. An
		// error reply does nothing, so the dialog stays hidden.
		AsyncHttp.doPostAsync(AsyncHttp.GET, basePayUrl, map,
				new ShHttpResponse((Activity) context,context.getString(R.string.shsdk_pay_login_ing)) {
					@Override
					public void onSuccess(int code, String msg) {
						payInitSuccess(code, msg);
					}

					@Override
					public void onError(int code, String msg) {
						
					}
				});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {  
			    // an invalid certificate is never accepted on the payment page
			    handler.cancel();
				// The load was already cancelled above, so this dialog only informs the user.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			  builder.setMessage(R.string.notification_error_ssl_cert_invalid);  
			    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {  
			        @Override  
			        public void onClick(DialogInterface dialog, int which) {  
			        	dialog.dismiss();
			        }  
			    });  
			    final AlertDialog dialog = builder.create();  
			    dialog.show();  
			}  
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar is visible from onPageStarted until the page finishes loading.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,  
			        String description, String failingUrl) {  
				// Any load error closes the whole dialog through the overridden dismiss.
				PayDialog.this.dismiss();
			    LandezaLog.d("load false");  
			} 
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Page alerts appear as a native dialog that cannot be cancelled; result.confirm
				// on Confirm lets the page's script continue.
				AlertDialog.Builder b2 = new AlertDialog.Builder(context)
						.setTitle("Tips")
						.setMessage(message)
						.setPositiveButton("Confirm",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});

				b2.setCancelable(false);
				b2.create();
				b2.show();

				return super.onJsAlert(view, url, message, result);
			}
		});

		addInterfaces();
	}
	
	/**
	 * Code 0 means the order was accepted, and msg is JSON holding pay_mode, order_num and
	 * exchange. A missing key throws JSONException, which is only printed, and the dialog stays
	 * hidden. Any other code shows msg as a toast.
	 */
	private void payInitSuccess(int code, String msg){
		try {
			if(code == 0){
				JSONObject jo_msg = new JSONObject(msg);
				String pay_mode = jo_msg.getString("pay_mode");
				sdkOrderNo = jo_msg.getString("order_num");
				exchange = jo_msg.getString("exchange");
				LandezaLog.w("pay_mode:"+pay_mode+"pay_mode:"+sdkOrderNo+"pay_mode:"+exchange);
				
				// The dialog is shown, then stretched to match the parent in both directions and
				// stripped of decor padding.
				show();
				WindowManager.LayoutParams lp = getWindow().getAttributes();  
		      lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
		      lp.height = WindowManager.LayoutParams.MATCH_PARENT;  
      		getWindow().setAttributes(lp);

				getWindow().getDecorView().setPadding(0, 0, 0, 0);
			      
					isInited = true;
					// "gp" hands off to Google billing, which dismisses the dialog at once. Any
					// other mode loads payUrl with sdkOrderNo as the 921orderno parameter.
					if(pay_mode.equals("gp")){
						payByGoogle();
					}
					else{
						String loadUrl = payUrl + "?deviceType=android&921orderno=" + sdkOrderNo;
						webView.loadUrl(loadUrl);
					}
				
			}
			else{
				LandezaToast.show(context, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void dismiss() {
		if(SDKSettings.isLandscape){
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		}
		super.dismiss();
	}

	private void addInterfaces() {
		// These methods are exposed to page scripts as "sdk". Such calls arrive on a WebView
		// background thread, which is why makePayment posts its work to the UI thread. The finish
		// methods call the callback and dismiss directly on that thread.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void makePayment(final int payType) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 3 starts Google billing, 0 closes the dialog, and any other value is
						// ignored.
						if (payType == 3){
							payByGoogle();

						}else if(payType == 0){
							PayDialog.this.dismiss();
						}
					}
				});
			}

			@JavascriptInterface
			public void paypalFinished(final int state) {
				// State 1 reports success with code 0 and state 2 reports a cancel with -1. Any
				// other state reports nothing, but the dialog still closes.
				if (state == 1) {
					callback.onPaySuccess(0,"paypal success");
				} else if (state == 2) {
					callback.onPayFailed(-1,"paypal user cancel");
				}
				dismiss();
			}

			@JavascriptInterface
			public void ThirdPayFinished(final int state, final String payType) {
				if (state == 1) {
					callback.onPaySuccess(0,payType + " success");
				} else if (state == 2) {
					callback.onPayFailed(-1,payType + " user cancel");
				}
				dismiss();
			}

			@JavascriptInterface
			public void UniPinFinished(final int state) {
				if (state == 1) {
					callback.onPaySuccess(0,"UniPin success");
				} else if (state == 2) {
					callback.onPayFailed(-1,"UniPin user cancel");
				}
				dismiss();
			}

		}, "sdk");
	}

	private void payByGoogle() {
		// The trailing arguments are SDKSettings.isYatai, the amount in currency units, productId,
		// the game order number and the SDK order number. nativePurch runs the in-app GooglePay
		// flow.
		TapfunsPlatform.getIntance().tapfunsGooogleBill((Activity) context, new GooglePurchPlugCallBack() {
				
					@Override
					public void nativePurch() {
						LandezaLog.e("使用游戏包内储值");
						pay = new GooglePay();
						// Formatted as text for the map, so "1999" becomes "19.99".
						float price =Integer.parseInt(pay_money)/100f;
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("rsa", rsa);
						map.put("price", price+"");
						map.put("productId", productId);
						map.put("orderNo", orderNo);
						map.put("sdkOrderNo", sdkOrderNo );
						map.put("callback", callback);
						
						LandezaLog.e("Google Pay PARAM: uid="+uid+"\nrole_id="+role_id+"\nrsa="+rsa+"\nproductId="+productId+"\norderNo="+orderNo);
						if(SDKSettings.isDebug)
						LandezaToast.show(context, "Google Pay PARAM:uid="+uid+"\nrole_id="+role_id+"\nrsa="+rsa+"\nproductId="+productId+"\norderNo="+orderNo);
						// The GooglePay object is stored on the LandezaSDK instance before pay.pay
						// starts the purchase.
						LandezaSDK.getInstance((Activity) context).pay = pay;
						pay.pay(map, (Activity) context);
					}
					
					@Override
					public void installing() {
						LandezaLog.e("请确认安装储值插件");
					}
					
					@Override
					public void finishedPurch(int code) {
						LandezaLog.e("储值完毕");
						// Only code 0 produces a callback; other codes are logged and nothing
						// more.
						if(code == 0){
							callback.onPaySuccess(code, "google wallet purchase success");
						}
					}
					
					@Override
					public void downloading() {
						LandezaLog.e("正在下载储值插件");
						
					}
				}, SDKSettings.isYatai, Integer.parseInt(pay_money)/100f, productId,orderNo, sdkOrderNo);
		// The dialog closes right after the hand-off, and the purchase result arrives later
		// through the callbacks above.
		dismiss();
	}

}
