package com.jaldavan.npf.sdk.internal.impl;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.user.NintendoAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's objects as the JSON that native code reads.
 */
public class NativeBridgeUtil {

    public static JSONObject toJsonFromNintendoAccount(NintendoAccount nintendoAccount) throws JSONException {
        return new JSONObject()
                .put("nintendoAccountId", nintendoAccount.getNintendoAccountId())
                .put("nickname", nintendoAccount.getNickname());
    }

    public static JSONObject toJsonFromNPFError(NPFError npfError) throws JSONException {
        return new JSONObject()
                .put("errorType", npfError.getErrorType().name())
                .put("errorCode", npfError.getErrorCode())
                .put("errorMessage", npfError.getErrorMessage());
    }
}
