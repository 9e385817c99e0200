/*
 * Base for AsyncHttp callbacks that shows a progress dialog during a request and reduces the reply
 * to a ret/msg pair. The constructor shows the dialog, and respond dismisses it before branching.
 * A 200 body must be JSON with an int "ret" and a string "msg" to reach onSuccess. A parse failure
 * gives onError with the raw text, and any other code gives onError with a fixed connection tip.
 */
package com.landeza.async.util;

import android.app.Activity;

import com.landeza.util.ProgressDialogUtils;
import com.landeza.util.LandezaLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShHttpResponse implements AsyncHttp.OnAsyncResponse {
	
	public ShHttpResponse(Activity activity , String title) {
		// An empty title skips the dialog; title must not be null.
		if(!title.equals("") && !activity.isFinishing()) {
			ProgressDialogUtils.show(activity, title);
		}
	}

	@Override
	public void respond(String json, int code, String message) {
		LandezaLog.i("code="+code+";json="+json+";message="+message);
		ProgressDialogUtils.dismiss();
		if (code == 200) {
			try {
				JSONObject jo = new JSONObject(json);
				int ret = jo.getInt("ret");
			    String msg = jo.getString("msg");
				onSuccess(ret, msg);
			} catch (JSONException e) {
				onError(code,"json=" + json+";message="+message);
				e.printStackTrace();
			}
		} else  {
			String errorTip = "Check your connection and try again.";
			onError(code, errorTip);
		} 
	}

	public abstract void onSuccess(int ret, String msg);
	
	public abstract void onError(int code, String message);
}
