package com.jaldavan.npf.sdk.members;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.ApiClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the points a user holds of one kind.
 */
public class PointWallet {

    /**
     * The id of the kind of point
     */
    private final String pointInstantId;

    /**
     * The points held
     */
    private final int balance;

    private PointWallet(JSONObject json) throws JSONException {
        this.pointInstantId = json.getString("pointInstantId");
        this.balance = json.getInt("balance");
    }

    public String getPointInstantId() {
        return pointInstantId;
    }

    public int getBalance() {
        return balance;
    }

    /**
     *
     * This interface represents a callback of a request that answers with the point wallets.
     *
     */
    public interface RetrievingCallback {
        void onComplete(List<PointWallet> pointWallets, NPFError error);
    }

    static List<PointWallet> listFrom(JSONObject body) throws JSONException {
        return ApiClient.items(body, PointWallet::new);
    }
}
