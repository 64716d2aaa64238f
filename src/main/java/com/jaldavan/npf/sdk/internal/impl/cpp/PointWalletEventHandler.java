/*
 * Adapts the point-wallet callback for native code. It converts the wallets and the error to JSON
 * strings and hands both to the native onRetrieveCallback, with null for whichever is absent.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.members.PointWallet;

import java.util.List;

import org.json.JSONException;

/**
 * Forwards the point wallets that receiving gifts or exchanging points leaves to native code as
 * JSON strings.
 */
public class PointWalletEventHandler implements PointWallet.RetrievingCallback {

  public PointWalletEventHandler() {
  }

  @Override
  public void onComplete(List<PointWallet> pointWallets, NPFError npfError) {
    String pointWalletsStr = null;
    String errorStr = null;
    try {
      if (pointWallets != null) {
        pointWalletsStr = NativeBridgeUtil.toJsonFromPointWallets(pointWallets).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    onRetrieveCallback(pointWalletsStr, errorStr);
  }

  static native void onRetrieveCallback(String jsonPointWallets, String jsonNPFError);
}
