package com.jaldavan.npf.sdk.internal.impl;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.npf.sdk.internal.http.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the server's API as the signed-in user. Its answer reaches the callback on the main
 * thread: a 2xx body as the parser reads it, or an error as the audit classes report it.
 */
public final class ApiClient {

    public interface Parser<T> {
        T parse(JSONObject body) throws JSONException;
    }

    public interface Callback<T> {
        void onComplete(T result, NPFError error);
    }

    /**
     * Reads each object of the body's "items" array.
     */
    public static <T> List<T> items(JSONObject body, Parser<T> item) throws JSONException {
        List<T> result = new ArrayList<T>();
        JSONArray items = body.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            result.add(item.parse(items.getJSONObject(i)));
        }
        return result;
    }

    /**
     * @param route  the path below ServerConfig.getApiBasePath()
     * @param params put into the query, may be null
     * @param body   sent as JSON, may be null
     */
    public static <T> void request(String method, String route, Map<String, String> params, JSONObject body,
                                   final Parser<T> parser, final Callback<T> callback) {
        // Needs a logged-in user. The token is read when the call is made.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + NPFSDK.getCurrentBaaSUser().getAccessToken());

        HttpRequester.request(method, "https", ServerConfig.getServerHost(), ServerConfig.getApiBasePath() + "/" + route,
                headers, params, "application/json", body != null ? body.toString().getBytes() : null, new HttpRequester.ResponseCallback() {
            @Override
            public void onResponse(int respStatusCode, Map<String, List<String>> header, String respBody) {
                if (respStatusCode >= 200 && respStatusCode < 300) {
                    T result;
                    try {
                        result = parser.parse(new JSONObject(respBody));
                    } catch (JSONException ex) {
                        callback.onComplete(null, new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 500, ex.getLocalizedMessage()));
                        return;
                    }
                    callback.onComplete(result, null);
                } else {
                    // Status 0 is reported as NETWORK_ERROR, every other status as NPF_ERROR with the body.
                    NPFError.ErrorType errorType = respStatusCode == 0 ? NPFError.ErrorType.NETWORK_ERROR : NPFError.ErrorType.NPF_ERROR;
                    callback.onComplete(null, new NPFErrorImpl(errorType, respStatusCode, respBody));
                }
            }
        }, true);
    }
}
