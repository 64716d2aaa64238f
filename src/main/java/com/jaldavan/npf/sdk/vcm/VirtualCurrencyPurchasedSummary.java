package com.jaldavan.npf.sdk.vcm;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.ApiClient;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents how much of one virtual currency a user has purchased.
 */
public class VirtualCurrencyPurchasedSummary {

    private final static String logTag = VirtualCurrencyPurchasedSummary.class.getSimpleName();

    /**
     * The name of the virtual currency
     */
    private final String virtualCurrencyName;

    /**
     * The amount purchased
     */
    private final int purchasedAmount;

    private VirtualCurrencyPurchasedSummary(JSONObject json) throws JSONException {
        this.virtualCurrencyName = json.getString("name");
        this.purchasedAmount = json.getInt("purchasedAmount");
    }

    public String getVirtualCurrencyName() {
        return virtualCurrencyName;
    }

    public int getPurchasedAmount() {
        return purchasedAmount;
    }

    /**
     *
     * This interface represents a callback of a retrieving request; the summaries are keyed by
     * the name of their virtual currency.
     *
     */
    public interface RetrievingCallback {
        void onComplete(Map<String, VirtualCurrencyPurchasedSummary> summaries, NPFError error);
    }

    /**
     * Gets the user's summaries of one data type.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     */
    public static void getAll(int dataType, final RetrievingCallback callback) {
        SdkLogger.log(logTag, "VirtualCurrencyPurchasedSummary.getAll() is called");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dataType", String.valueOf(dataType));
        ApiClient.request("GET", "virtual_currency/purchased_summaries", params, null, new ApiClient.Parser<Map<String, VirtualCurrencyPurchasedSummary>>() {
            @Override
            public Map<String, VirtualCurrencyPurchasedSummary> parse(JSONObject body) throws JSONException {
                Map<String, VirtualCurrencyPurchasedSummary> result = new HashMap<String, VirtualCurrencyPurchasedSummary>();
                for (VirtualCurrencyPurchasedSummary summary : ApiClient.items(body, VirtualCurrencyPurchasedSummary::new)) {
                    result.put(summary.virtualCurrencyName, summary);
                }
                return result;
            }
        }, callback::onComplete);
    }
}
