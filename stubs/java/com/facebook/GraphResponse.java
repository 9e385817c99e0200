/* Stand-in for Facebook's Graph API response (outside sign-in service, not rebuilt here): holds the
   answer of the GraphRequest stand-in (null when the request had no access token or failed). */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return jsonObject == null
                ? "{GraphResponse error: no answer}"
                : "{GraphResponse graphObject: " + jsonObject + "}";
    }
}
