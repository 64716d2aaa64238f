/*
 * Starts account authorization for native code and returns the outcome to it. The scope and extras
 * bytes hold JSON text. They are parsed into a list and a string map, then passed with a new
 * handler to NPFSDK.authorizeByNintendoAccount. When onComplete runs, the account and any error
 * are each turned into JSON text and handed to the native onAuthorizedByNintendoAccountCallback.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import android.app.Activity;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.user.NintendoAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NintendoAccountAuthorizeEventHandler implements NintendoAccount.AuthorizationCallback {

  public static void authorizeByNintendoAccount(Activity activity, byte[] scopes, byte[] extras) {

    // new String never yields null, so the parsers' null branches cannot be reached from this
    // path.
    List<String> targetScopes = parseScope(new String(scopes));
    Map<String, String> targetExtras = parseProfileSource(new String(extras));
    NPFSDK.authorizeByNintendoAccount(activity, targetScopes, targetExtras,
        new NintendoAccountAuthorizeEventHandler());
  }

  /**
   * Expects a JSON array, for example ["a","b"] gives [a, b]. A JSONException is only logged and
   * the list built so far is returned. Malformed text therefore gives an empty or partial list,
   * not null.
   */
  public static List<String> parseScope(String scopes) {

    if (scopes == null) {
      return null;
    }
    List<String> ret = new ArrayList<>();

    try {
      JSONArray jsonArray = new JSONArray(scopes);
      for (int i = 0; i < jsonArray.length(); i++) {
        ret.add(jsonArray.getString(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Expects a flat JSON object read with getString per key, for example {"k":"v"} gives k=v. On a
   * JSONException the partly filled map is returned.
   */
  public static Map<String, String> parseProfileSource(String extras) {

    if (extras == null) {
      return null;
    }

    Map<String, String> ret = new HashMap<>();

    try {
      JSONObject jsonObject = new JSONObject(extras);
      for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
        String key = keys.next();
        ret.put(key, jsonObject.getString(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return ret;
  }

  @Override
  public void onComplete(NintendoAccount nintendoAccount, NPFError npfError) {
    String nintendoAccountStr = null;
    String errorStr = null;

    // Native code may get null in either argument, either because the input was null or because
    // its conversion threw before the string was set.
    try {
      if (nintendoAccount != null) {
        nintendoAccountStr = NativeBridgeUtil.toJsonFromNintendoAccount(nintendoAccount).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    onAuthorizedByNintendoAccountCallback(nintendoAccountStr, errorStr);
  }

  private static native void onAuthorizedByNintendoAccountCallback(
      String nintendoAccount, String npfError);
}
