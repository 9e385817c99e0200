/* Stand-in for Facebook's Graph API request (outside sign-in service, not rebuilt here): the "me"
   request answers on the main thread from the token's device account: id = the token's user id,
   name = the part of the account name before '@', email = the account name. The "fields"
   parameter, if set, limits the answer to the listed fields. While a test sets offline, the request
   fails as without network: no answer. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** Set by a test: requests fail as without network. */
    public static volatile boolean offline;

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = accessToken == null || offline ? null : me();
                GraphResponse response = new GraphResponse(me);
                if (callback != null) {
                    callback.onCompleted(me, response);
                }
            }
        });
    }

    private JSONObject me() {
        String name = accessToken.accountName;
        int at = name.indexOf('@');
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        all.put("id", accessToken.getUserId());
        all.put("name", at > 0 ? name.substring(0, at) : name);
        all.put("email", name);
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null) {
            return new JSONObject(all);
        }
        Map<String, Object> asked = new LinkedHashMap<String, Object>();
        for (String field : fields.split(",")) {
            if (all.containsKey(field.trim())) {
                asked.put(field.trim(), all.get(field.trim()));
            }
        }
        return new JSONObject(asked);
    }
}
