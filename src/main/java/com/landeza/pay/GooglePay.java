/*
 * Runs a Google Play in-app purchase through IabHelper and reports the server-confirmed result to
 * a PayCallback. pay() reads the order from the map, creates the helper once and starts setup;
 * after setup it queries the inventory and, if the product is still owned, consumes it first and
 * only then launches the purchase, with bHasPurchasedFromPayFlag linking the two steps. The host
 * must forward activity results to handleActivityResult so the helper can finish the flow. A
 * verified purchase is sent to the server and consumed; its receipt is stored through LandezaSDK
 * before the request, deleted on success, and queued with its callback on error.
 */
package com.landeza.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.google.util.IabHelper;
import com.landeza.google.util.IabResult;
import com.landeza.google.util.Inventory;
import com.landeza.google.util.Purchase;
import com.landeza.google.util.Security;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.PayCallback;
import com.landeza.util.CommonUtils;
import com.landeza.util.DialogUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;

import java.util.HashMap;

public class GooglePay implements PayMethod {
    /**
     * Request code given to launchPurchaseFlow and matched in handleActivityResult.
     */
    private static final int GOOGLPLAYPAY = 1009;

    /**
     * Built on the first pay() and reused; onDestroy disposes it and sets it to null so the next
     * pay() builds a new one.
     */
    private IabHelper mGoogleplay = null;

    /**
     * Set only after a successful setup; startGooglePay refuses to launch the purchase without it.
     */
    private boolean mGpInitted;

    private Activity activity;
    private Context context;
    private HashMap<String, Object> map;
    private PayCallback callback;
    private static final String ERRSTRING = "googleplay init failed";
    private String rsa;
    private String productId;
    private String orderNo;
    private String amount;
    private String sdkOrderNo;
    private String basePayUrl = Constant.BaseUrl + "api/pay.php";
    private String pay_mode = "google";
    /**
     * True only between finding an owned product in pay() and its consume finishing; it tells the
     * consume listener to launch the purchase afterwards, and handsConsume clears it so a retried
     * consume does not start a new purchase.
     */
    private boolean bHasPurchasedFromPayFlag = false;

    @Override
    public void pay(HashMap<String, Object> map, Activity activity) {
        this.map = map;
        this.activity = activity;
        // The map must hold callback, context, rsa, productId, orderNo, price and sdkOrderNo with
        // these types, or the casts throw; context is later cast to Activity in sendGoodsOut.
        this.callback = (PayCallback) map.get("callback");
        this.context = (Context) map.get("context");
        this.rsa = (String) map.get("rsa");
        this.productId = (String) map.get("productId");
        this.orderNo = (String) map.get("orderNo");
        this.amount = (String) map.get("price");
        this.sdkOrderNo = (String) map.get("sdkOrderNo");
        if (mGoogleplay == null) {
            mGoogleplay = new IabHelper(context, rsa);
            // Debug logging is turned off, then turned back on with its own tag only in debug
            // builds.
            mGoogleplay.enableDebugLogging(false);// debug logging only in debug mode
            if (SDKSettings.isDebug) {
                mGoogleplay.enableDebugLogging(true, "SHLogIabHelper");
            }
        }
        try {
            mGoogleplay.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup only shows the init-failed toast, and the flow stops there.
                    if (result.isFailure()) {
                        Log.e("googleplay init", "failed:" + result);
                        Toast.makeText(context, ERRSTRING, Toast.LENGTH_LONG).show();
                    } else {
                        mGpInitted = true;
                        mGoogleplay.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // An owned, unconsumed product cannot be bought again, so it is
                                // consumed first and the purchase is started from
                                // consumeFinishedListener.
                                if (inv.hasPurchase(productId)) {
                                    bHasPurchasedFromPayFlag = true;
                                    mGoogleplay.consumeAsync(inv.getPurchase(productId), consumeFinishedListener);
                                } else {
                                    startGooglePay(context, productId, orderNo);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, ERRSTRING, Toast.LENGTH_LONG).show();
        }

    }

    private void startGooglePay(Context context, String productId, String orderNo) {
        if (!mGpInitted) {
            Toast.makeText(context, ERRSTRING, Toast.LENGTH_LONG).show();
        } else {
            try {
                LandezaLog.i("开始启动谷歌支付页面");
                mGoogleplay.launchPurchaseFlow(activity, productId, GOOGLPLAYPAY, payFinishedListener, orderNo);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                callback.onPayFailed(-1, context.getString(R.string.shsdk_googlepay_purchase_failed));
            }
        }
    }

    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase info, IabResult result) {
            // After a successful consume, the purchase is launched only when pay() found the
            // product still owned; the flag is cleared first so this happens once. A consume that
            // follows a fresh purchase ends here.
            if (result.isSuccess()) {
                LandezaLog.i("shsdk_googlepay_consume_successed!");

                if (bHasPurchasedFromPayFlag) {
                    LandezaLog.i("consume_successed! bHasPurchasedFromPayFlag is true. call start GooglePay!");
                    bHasPurchasedFromPayFlag = false;// 恢复标志位; just once
                    startGooglePay(context, productId, orderNo);
                }
            } else if (result.isFailure()) {
                LandezaLog.e("shsdk_googlepay_consume_failed");
                Toast.makeText(activity, activity.getString(R.string.shsdk_googlepay_consume_failed), 3).show();
                showDialog();
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener payFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            // A failed purchase passes the helper's response code to the caller.
            if (result.isFailure()) {
                LandezaLog.e("shsdk_googlepay_purchase_failed");
                callback.onPayFailed(result.getResponse(), activity.getString(R.string.shsdk_googlepay_purchase_failed));
                Toast.makeText(activity, activity.getString(R.string.shsdk_googlepay_purchase_failed), 1).show();

            } else if (!Security.verifyPurchase(rsa, info.getOriginalJson(), info.getSignature())) {
                LandezaLog.e("shsdk_googlepay_verifyPurchase_failed");
                callback.onPayFailed(IabHelper.IABHELPER_VERIFICATION_FAILED, activity.getString(R.string.shsdk_googlepay_verifyPurchase_failed));
                Toast.makeText(activity, activity.getString(R.string.shsdk_googlepay_verifyPurchase_failed), 1).show();
            } else {
                LandezaLog.d("googlePay,onIabPurchaseFinished");
                // The server request is started before the consume, and both finish
                // asynchronously.
                sendGoodsOut(info);
                mGoogleplay.consumeAsync(info, consumeFinishedListener);
            }
        }
    };

    @Override
    public void onPayFinished() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are not passed to the helper.
        if (requestCode == GOOGLPLAYPAY) {
            LandezaLog.e("调用mGoogleplay.handleActivityResult.\nrequestCode:" + requestCode + "\nresultCode:" + resultCode
                    + "\ndata:" + data);
            mGoogleplay.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleplay != null) {
            Log.i("googleplay", "destroy");
            mGoogleplay.dispose();
            mGoogleplay = null;
        }
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Poor network environment");
        builder.setMessage("Please make sure your network is perfect and then click the Same Goods again.");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handsConsume();
            }
        });
        Dialog dlg = builder.create();
        // Not cancelable, so Confirm, which retries the consume, is the only way out.
        dlg.setCancelable(false);
        dlg.show();
    }

    public void handsConsume() {
        // The inventory is queried again; the product is consumed only if it is still owned, and
        // with the flag false no purchase follows.
        mGoogleplay.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (inv.hasPurchase(productId)) {
                    bHasPurchasedFromPayFlag = false;
                    mGoogleplay.consumeAsync(inv.getPurchase(productId), consumeFinishedListener);
                }
            }
        });
    }

    private void sendGoodsOut(Purchase info) {
        // The signature is checked again here before the receipt is sent.
        if (!Security.verifyPurchase(rsa, info.getOriginalJson(), info.getSignature())) {
            Toast.makeText(activity, activity.getString(R.string.shsdk_googlepay_verifyPurchase_failed), 1).show();
            return;
        }
        final String orders = info.getOriginalJson();
        String googleSignature = info.getSignature();
        // The sign is the MD5 of sdkOrderNo, orderNo and "google" joined with no separator; for
        // "S1" and "G1" it hashes "S1G1google".
        String sign = CommonUtils.getMD5(sdkOrderNo + orderNo + pay_mode);
        // The same fields as a query string, URL-encoded below and stored as the pending record,
        // while the request itself sends the map.
        final String payFinishUrl = "order_num=" + sdkOrderNo + "&sign=" + sign + "&game_no=" + orderNo + "&pay_mode="
                + pay_mode + "&receipt_data=" + orders + "&signature=" + googleSignature;
        LandezaLog.e("payFinishUrl:" + payFinishUrl);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order_num", sdkOrderNo);
        map.put("sign", sign);
        map.put("game_no", orderNo);
        map.put("pay_mode", pay_mode);
        map.put("receipt_data", orders);
        map.put("signature", googleSignature);
        final String encode = CommonUtils.toURLEncoded(payFinishUrl);
        // Stored before the request so the receipt survives a failed call; the encoded string is
        // the key used to delete it.
        LandezaSDK.excuteSql(activity, encode);
        // The request uses AsyncHttp.GET, and context must be an Activity for the cast.
        AsyncHttp.doPostAsync(AsyncHttp.GET, basePayUrl, map, new ShHttpResponse((Activity) context, context.getString(R.string.shsdk_pay_verify_ing)) {
            @Override
            public void onSuccess(int code, String msg) {
                LandezaLog.e("googleplay amount=" + amount);
                callback.onPaySuccess(code, msg);
                // On success the stored pending record is removed.
                LandezaSDK.excuteDeleteItem(activity, encode);
            }

            @Override
            public void onError(int code, String msg) {
                LandezaLog.e("shsdk_googlepay_payfinished_failed; code:" + code + ", msg:" + msg);
                Toast.makeText(activity, activity.getString(R.string.shsdk_googlepay_payfinished_failed), Toast.LENGTH_LONG).show();
                DialogUtils.showOkDialog(
                        activity,
                        "Poor network environment",
                        "Please make sure your network is perfect.\n"
                                + activity.getString(R.string.shsdk_googlepay_payfinished_failed), "Confirm");
                callback.onPayError(msg);
                // The receipt and its callback are appended under one lock, so both lists stay
                // paired by index for a later resend.
                synchronized (LandezaSDK.payList) {
                    LandezaSDK.payList.add(encode);
                    LandezaSDK.payCallBackList.add(callback);
                }
            }
        });
    }
}
