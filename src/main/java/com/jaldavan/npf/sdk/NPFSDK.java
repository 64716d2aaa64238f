package com.jaldavan.npf.sdk;

import android.app.Activity;
import android.content.Intent;

import com.jaldavan.npf.sdk.core.NativeAuthHandler;
import com.jaldavan.npf.sdk.internal.app.NintendoAccountActivity;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;
import com.jaldavan.npf.sdk.user.BaaSUser;
import com.jaldavan.npf.sdk.user.NintendoAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry: sign-in and the signed-in user.
 */
public class NPFSDK {

    private final static String logTag = NPFSDK.class.getSimpleName();

    /** Extras of the intent that starts NintendoAccountActivity */
    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_EXTRAS = "extras";

    private static BaaSUser currentBaaSUser;
    private static NintendoAccount.AuthorizationCallback pendingCallback;

    /**
     * The user that the last sign-in returned, null before.
     */
    public static BaaSUser getCurrentBaaSUser() {
        return currentBaaSUser;
    }

    /**
     * Signs in with the account app when it is installed, else in the browser.
     * <p>This method is an asynchronous method.
     */
    public static void authorizeByNintendoAccount(Activity activity, List<String> scopes, Map<String, String> extras,
                                                  NintendoAccount.AuthorizationCallback callback) {
        SdkLogger.log(logTag, "NPFSDK.authorizeByNintendoAccount() is called");
        pendingCallback = callback;

        Intent intent = new Intent(activity, NintendoAccountActivity.class)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes != null ? new ArrayList<String>(scopes) : new ArrayList<String>())
                .putExtra(EXTRA_EXTRAS, extras != null ? new HashMap<String, String>(extras) : new HashMap<String, String>());
        if (activity.getPackageManager().resolveActivity(NativeAuthHandler.createAccountAppIntent(), 0) != null) {
            intent.putExtra(EXTRA_REQUEST_CODE, NativeAuthHandler.REQUEST_CODE);
        }
        activity.startActivity(intent);
    }

    /**
     * Ends the pending sign-in: keeps the user it returned and completes its callback. Called by the
     * sign-in handlers.
     */
    public static void completeAuthorization(BaaSUser user, NintendoAccount account, NPFError error) {
        if (user != null) {
            currentBaaSUser = user;
        }
        NintendoAccount.AuthorizationCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onComplete(account, error);
        }
    }
}
