/*
 * Lets native code fetch purchased summaries for an integer data type. getAll hands the type and a
 * fresh handler to VirtualCurrencyPurchasedSummary.getAll. onComplete converts the returned map
 * and any error to JSON text for the native onRetrieveCallback.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.vcm.VirtualCurrencyPurchasedSummary;

import java.util.Map;

import org.json.JSONException;

public class VirtualCurrencyPurchasedSummaryEventHandler
    implements VirtualCurrencyPurchasedSummary.RetrievingCallback {

  public static void getAll(int dataType) {
    VirtualCurrencyPurchasedSummary.getAll(dataType, new VirtualCurrencyPurchasedSummaryEventHandler());
  }

  @Override
  public void onComplete(Map<String, VirtualCurrencyPurchasedSummary> summaryMap,
                         NPFError npfError) {
    String purchasedSummarysStr = null;
    String errorStr = null;
    // A JSONException is only logged. Strings not yet assigned stay null, so native code may
    // receive two nulls.
    try {
      if (summaryMap != null) {
        purchasedSummarysStr =
            NativeBridgeUtil.toJsonFromVCPurchaseSummaries(summaryMap).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    onRetrieveCallback(purchasedSummarysStr, errorStr);
  }

  private static native void onRetrieveCallback(String purchaseSummarysJSON,
                                                String jsonNPFError);
}
