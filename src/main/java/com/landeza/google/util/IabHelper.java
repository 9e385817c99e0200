/*
 * Binds the billing service and uses its binder to set up, read owned items, buy and consume.
 * startSetup binds the service; once it connects and isBillingSupported answers OK, mSetupDone is
 * set. queryInventoryAsync and consumeAsync call the binder on a new thread and post their result
 * back through mMainHandler. launchPurchaseFlow starts the buy screen, and handleActivityResult,
 * fed from the activity's result, completes it. mService, mSetupDone and mDisposed are shared with
 * worker threads; after dispose, startSetup, queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync throw IllegalStateException.
 */
package com.landeza.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play in-app billing service (API version 3), for managed ("inapp") items.
 * Binds the service, queries owned purchases, launches the buy flow and consumes purchases.
 * Long calls run on a background thread; every listener is called on the main thread.
 */
public class IabHelper {

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Errors of this helper itself
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These helper codes are negative, so they stay apart from the service codes 0 to 8 above;
	 * IabResult counts only 0 as success.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_NOT_SET_UP = -1008;

	/**
	 * Every service call here that takes an item type passes this one, so only managed items are
	 * handled.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the service's response bundles and of the purchase activity's result extras.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present in a getPurchases bundle when more owned items remain; queryPurchases passes it back
	 * to fetch the next page.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Sent with every service call; setup fails unless isBillingSupported accepts this version for
	 * inapp items.
	 */
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * Gates logDebug only; logWarn writes regardless.
	 */
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";

	/**
	 * The application context when there is one, so the helper does not keep an activity alive;
	 * all binding and unbinding go through it.
	 */
	private Context mContext;
	/**
	 * Key handed to Security.verifyPurchase for every owned item read in queryPurchases.
	 */
	private String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because worker threads read it; each method copies it once into a local, so a
	 * disconnect during a call cannot null it between the check and the use.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * The connection of the latest bind; callbacks from any older connection see they are not this
	 * one and do nothing.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * True only after isBillingSupported returned OK; cleared on disconnect and on dispose, and
	 * launchPurchaseFlow requires it.
	 */
	private boolean mSetupDone = false;
	/**
	 * Volatile so that runnables posted from worker threads see a dispose and drop their result.
	 */
	private volatile boolean mDisposed = false;

	/**
	 * Request code of the pending buy flow; handleActivityResult answers only results carrying it.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a buy screen is open: set just before it starts, cleared when its result
	 * is handled, when it fails to start, or on dispose.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Nothing is bound here; startSetup must run before the other calls can succeed.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * The listener hears the outcome synchronously when already set up, when no service answers
	 * the action, or when binding fails; otherwise it hears from onServiceConnected, so it is
	 * called only if the service actually connects.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone && mService != null) {
			logDebug("Already set up.");
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
			return;
		}
		if (mServiceConn != null) {
			// an earlier setup failed or is still pending: drop it and bind again
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Service was not bound: " + e);
			}
			// Clearing the connection before creating a new one makes late callbacks of the old
			// one fail the mServiceConn != this test.
			mServiceConn = null;
			mService = null;
		}
		logDebug("Starting in-app billing setup.");
		// The explicit package limits the bind to the store's service; implicit service intents
		// are rejected by bindService on newer Android versions.
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(VENDING_PACKAGE);
		// An empty result means no installed package serves the action, so binding is skipped.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Ignores a connection that arrives after dispose or after a newer startSetup
				// replaced this one.
				if (mDisposed || mServiceConn != this) {
					return;
				}
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (mService == null) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service interface not available.");
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
								ITEM_TYPE_INAPP);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// The only place mSetupDone becomes true, so a non-OK support answer
							// leaves the binder stored but the helper not set up.
							mSetupDone = true;
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
						} else {
							result = new IabResult(response, "Error checking for billing v3 support.");
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup finished: " + result);
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect launchPurchaseFlow reports IABHELPER_NOT_SET_UP and the
				// worker methods report not set up until startSetup binds again.
				if (mServiceConn != this) {
					return;
				}
				logDebug("Billing service disconnected.");
				mService = null;
				mSetupDone = false;
			}
		};
		boolean bound;
		try {
			// A SecurityException from bindService is handled like a false return.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			// Cleared so a later startSetup does not try to unbind a connection that was never
			// bound.
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	/**
	 * Safe to call more than once, since an unbind of an unbound connection is caught; results
	 * already posted by worker threads are dropped because they check mDisposed.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Service was not bound: " + e);
			}
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Each call starts its own thread; the listener gets the result and the inventory on the main
	 * thread even on failure, when the inventory holds whatever pages were read before the error.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onQueryInventoryFinished(result, inv);
						}
					}
				});
			}
		}, "IabHelper-query").start();
	}

	/**
	 * Reads owned items page by page: e.g. a first bundle carrying a continuation token and a
	 * second without one make the loop run twice. A non-OK page, a bundle missing a list, a
	 * RemoteException or bad JSON returns at once; signature failures are only reported after all
	 * pages, with the verified items kept.
	 */
	private IabResult queryPurchases(Inventory inv) {
		IInAppBillingService service = mService;
		if (service == null) {
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		}
		boolean verificationFailed = false;
		String continuationToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
						continuationToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
						|| !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				for (int i = 0; i < dataList.size(); i++) {
					String data = dataList.get(i);
					// A signature list shorter than the data list yields null here, which
					// verifyPurchase rejects, instead of an index error.
					String signature = i < signatureList.size() ? signatureList.get(i) : null;
					if (Security.verifyPurchase(mSignatureBase64, data, signature)) {
						Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data, signature);
						// A token-less purchase is still added; consume later reports
						// IABHELPER_MISSING_TOKEN for it.
						if (purchase.getToken() == null || purchase.getToken().length() == 0) {
							logDebug("Purchase without token: " + data);
						}
						inv.addPurchase(purchase);
					} else {
						logWarn("Purchase signature verification failed, not adding item: " + data);
						verificationFailed = true;
					}
				}
				// A missing or empty token ends the loop.
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continuationToken != null && continuationToken.length() > 0);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		if (verificationFailed) {
			return new IabResult(IABHELPER_VERIFICATION_FAILED, "Some purchases failed signature verification.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * On success nothing is reported here: the listener is stored and called later from
	 * handleActivityResult. Every early failure calls the listener at once on the caller's thread.
	 * A second launch before the first result replaces the stored code and listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		checkNotDisposed();
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			notifyPurchase(listener, new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				notifyPurchase(listener, new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent returned."), null);
				return;
			}
			// Stored before the screen starts so its result can be matched; both catch blocks
			// clear the listener again.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false, leaving the result to the caller, when it carries another request code or no
	 * buy is pending. Otherwise it takes the pending listener and reports exactly one outcome:
	 * e.g. RESULT_OK with response code 7 gives IabResult(7) with "7:Item Already Owned", and
	 * RESULT_CANCELED gives IABHELPER_USER_CANCELLED.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a repeated result with the same code is not reported twice.
		mPurchaseListener = null;
		if (data == null) {
			// With no data, a cancel still counts as the user's cancel; any other result code
			// counts as a bad response.
			int code = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE;
			notifyPurchase(listener, new IabResult(code, "Null data in IAB activity result."), null);
			return true;
		}
		// getExtras may return null, which getResponseCode treats as OK; success still needs
		// RESULT_OK and both strings below.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			if (purchaseData == null || signature == null) {
				notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (JSONException e) {
				notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			notifyPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Like queryInventoryAsync: a new thread per call, and the listener gets the same purchase
	 * back with the result on the main thread unless dispose ran first.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onConsumeFinished(purchase, result);
						}
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * Checks in order: a bound service, a non-null purchase, then a non-empty token, before any
	 * remote call; a non-OK service answer is returned as its own code.
	 */
	private IabResult consume(Purchase purchase) {
		IInAppBillingService service = mService;
		if (service == null) {
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		}
		if (purchase == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "No purchase to consume.");
		}
		String token = purchase.getToken();
		if (token == null || token.length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			}
			return new IabResult(response, "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/**
	 * Used by IabResult to build its messages; a code not listed, e.g. 42, becomes "42:Unknown".
	 */
	static String describeResponse(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "0:OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
		case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
		case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
		case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
		case IABHELPER_NOT_SET_UP: return "-1008:Not set up";
		default: return code + ":Unknown";
		}
	}

	// The response code may come as an Integer or a Long; a missing code means OK.
	private int getResponseCode(Bundle b) {
		// A null bundle is treated like a bundle without the key.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// A Long code is narrowed to int.
			return (int) ((Long) o).longValue();
		}
		// Any other value type is reported as a bad response rather than as a code.
		logWarn("Unexpected type for response code: " + o.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Calls the listener on the current thread, which is the caller's or the main thread.
	 */
	private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		logDebug("Purchase finished: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * Misuse after dispose throws instead of being reported through a listener.
	 */
	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}

	/**
	 * Always logged, whatever mDebugLog says.
	 */
	private void logWarn(String msg) {
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}
}
