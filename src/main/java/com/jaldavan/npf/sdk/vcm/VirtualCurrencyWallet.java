package com.jaldavan.npf.sdk.vcm;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.ApiClient;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the virtual currency a user holds of one kind.
 */
public class VirtualCurrencyWallet {

    private final static String logTag = VirtualCurrencyWallet.class.getSimpleName();

    /**
     * The name of the virtual currency
     */
    private final String virtualCurrencyName;

    /**
     * The amount held
     */
    private final int balance;

    private VirtualCurrencyWallet(JSONObject json) throws JSONException {
        this.virtualCurrencyName = json.getString("name");
        this.balance = json.getInt("balance");
    }

    public String getVirtualCurrencyName() {
        return virtualCurrencyName;
    }

    public int getBalance() {
        return balance;
    }

    /**
     *
     * This interface represents a callback of a retrieving request; the wallets are keyed by the
     * name of their virtual currency.
     *
     */
    public interface RetrievingCallback {
        void onComplete(Map<String, VirtualCurrencyWallet> virtualCurrencyWallets, NPFError error);
    }

    /**
     * Gets the user's wallets.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     */
    public static void getAll(final RetrievingCallback callback) {
        SdkLogger.log(logTag, "VirtualCurrencyWallet.getAll() is called");

        ApiClient.request("GET", "virtual_currency/wallets", null, null, new ApiClient.Parser<Map<String, VirtualCurrencyWallet>>() {
            @Override
            public Map<String, VirtualCurrencyWallet> parse(JSONObject body) throws JSONException {
                Map<String, VirtualCurrencyWallet> result = new HashMap<String, VirtualCurrencyWallet>();
                for (VirtualCurrencyWallet wallet : ApiClient.items(body, VirtualCurrencyWallet::new)) {
                    result.put(wallet.virtualCurrencyName, wallet);
                }
                return result;
            }
        }, callback::onComplete);
    }
}
