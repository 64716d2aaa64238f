/*
 * Lets native code fetch every virtual currency wallet. getAll passes a fresh handler to
 * VirtualCurrencyWallet.getAll. onComplete turns the returned map and any error into JSON text and
 * forwards both to the native onRetrieveCallback.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.vcm.VirtualCurrencyWallet;

import java.util.Map;

import org.json.JSONException;

public class VirtualCurrencyWalletEventHandler
    implements VirtualCurrencyWallet.RetrievingCallback {

  public static void getAll() {
    VirtualCurrencyWallet.getAll(new VirtualCurrencyWalletEventHandler());
  }

  @Override
  public void onComplete(Map<String, VirtualCurrencyWallet> virtualCurrencyWalletMap,
                         NPFError npfError) {

    String virtualCurrencyWalletsStr = null;
    String errorStr = null;
    // If wallet conversion throws, the error string is never built. Null inputs likewise reach
    // native code as null.
    try {
      if (virtualCurrencyWalletMap != null) {
        virtualCurrencyWalletsStr =
            NativeBridgeUtil.toJsonFromVCWallets(virtualCurrencyWalletMap).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    onRetrieveCallback(virtualCurrencyWalletsStr, errorStr);
  }

  /**
   * This native callback is public, unlike those in the other handlers, so Java code outside this
   * class can also call it.
   */
  public static native void onRetrieveCallback(String jsonVirtualCurrencyWallets,
                                               String jsonNPFError);
}
