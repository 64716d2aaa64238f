/*
 * Base for the two sign-in flows that NintendoAccountActivity drives. The activity forwards its
 * lifecycle calls to one handler, and each subclass overrides only the hooks its flow needs. A
 * subclass gets a session token code and passes it to exchange. exchange posts the code as JSON to
 * the token path and turns the answer into a user and an account, or into an NPFError; cancel
 * reports a user cancel. The exchange and cancel paths end in complete, which acts at most once
 * per handler, hands the result to NPFSDK.completeAuthorization and finishes the activity.
 */
package com.jaldavan.npf.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.npf.sdk.internal.http.HttpRequester;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;
import com.jaldavan.npf.sdk.user.BaaSUser;
import com.jaldavan.npf.sdk.user.NintendoAccount;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign-in flow of NintendoAccountActivity, which hands it its lifecycle. Both flows end in the
 * same exchange of a session token code and the same completion.
 */
public abstract class AuthHandler {

    private final static String logTag = AuthHandler.class.getSimpleName();

    /** The server's path that exchanges a session token code for the user and the account */
    public static final String TOKEN_PATH = "/connect/token";

    protected final Activity activity;
    /**
     * Set by the first complete call so that any later one returns early. For example, a cancel
     * followed by a late exchange answer cannot complete the pending callback twice or finish the
     * activity again.
     */
    private boolean completed;

    protected AuthHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * The lifecycle hooks do nothing by default, so a subclass overrides only those its flow uses.
     */
    public void create(Bundle savedInstanceState) {
    }

    public void destroy() {
    }

    public void handleIntent(Intent intent) {
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void saveState(Bundle outState) {
    }

    /**
     * Exchanges the code at the server for the user and the account, then completes.
     */
    protected void exchange(String sessionTokenCode) {
        byte[] body;
        // If building the body throws, the failure is reported as NPF_ERROR with code 500 and no
        // request is sent.
        try {
            body = new JSONObject().put("session_token_code", sessionTokenCode).toString().getBytes();
        } catch (JSONException ex) {
            complete(null, null, new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 500, ex.getLocalizedMessage()));
            return;
        }
        // mainThread is true, so onResponse, and with it complete and activity.finish, runs on the
        // main thread.
        HttpRequester.request("POST", "https", ServerConfig.getServerHost(), TOKEN_PATH, null, null, "application/json", body, new HttpRequester.ResponseCallback() {
            @Override
            public void onResponse(int respStatusCode, Map<String, List<String>> header, String body) {
                // Only a 2xx body is parsed. It must hold a user object with accessToken and a
                // nintendoAccount object; a missing field or an unreadable body becomes NPF_ERROR
                // 500.
                if (respStatusCode >= 200 && respStatusCode < 300) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        BaaSUser user = new BaaSUser(jsonObject.getJSONObject("user").getString("accessToken"));
                        complete(user, new NintendoAccount(jsonObject.getJSONObject("nintendoAccount")), null);
                    } catch (JSONException ex) {
                        complete(null, null, new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 500, ex.getLocalizedMessage()));
                    }
                } else {
                    // HttpRequester gives status 0 when no answer came, so that case is
                    // NETWORK_ERROR. Any other status, for example 401, is NPF_ERROR with the
                    // status as code and the server's body as message.
                    NPFError.ErrorType errorType = respStatusCode == 0 ? NPFError.ErrorType.NETWORK_ERROR : NPFError.ErrorType.NPF_ERROR;
                    complete(null, null, new NPFErrorImpl(errorType, respStatusCode, body));
                }
            }
        }, true);
    }

    protected void cancel() {
        // The code is 0 because no answer came from the server.
        complete(null, null, new NPFErrorImpl(NPFError.ErrorType.USER_CANCEL, 0, "The user cancelled the sign-in"));
    }

    /**
     * Completes the pending sign-in once and finishes the activity.
     */
    protected void complete(BaaSUser user, NintendoAccount account, NPFError error) {
        if (completed) {
            return;
        }
        // Marked before the callback runs, so a complete called again from inside the callback
        // returns early.
        completed = true;
        SdkLogger.log(logTag, "sign-in completed" + (error != null ? " with error " + error.getErrorType() : ""));
        NPFSDK.completeAuthorization(user, account, error);
        // The activity finishes after the callback, whatever the result.
        activity.finish();
    }
}
