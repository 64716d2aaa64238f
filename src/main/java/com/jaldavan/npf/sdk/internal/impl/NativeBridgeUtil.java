/*
 * Static converters that turn SDK objects into org.json values for native callers. A single object
 * becomes a JSONObject, a list becomes a JSONArray in list order, and a map becomes one JSONObject
 * keyed by the map's keys. The methods only read getters and let JSONException propagate, leaving
 * its handling to the caller, as PointWalletEventHandler does.
 */
package com.jaldavan.npf.sdk.internal.impl;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.members.Mission;
import com.jaldavan.npf.sdk.members.PointWallet;
import com.jaldavan.npf.sdk.members.Reward;
import com.jaldavan.npf.sdk.user.NintendoAccount;
import com.jaldavan.npf.sdk.vcm.VirtualCurrencyPurchasedSummary;
import com.jaldavan.npf.sdk.vcm.VirtualCurrencyWallet;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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

    /**
     * The type is written as the enum constant's name, such as NETWORK_ERROR, so native code
     * matches on strings. A null message leaves the errorMessage key out, because org.json's put
     * with a null value removes the key.
     */
    public static JSONObject toJsonFromNPFError(NPFError npfError) throws JSONException {
        return new JSONObject()
                .put("errorType", npfError.getErrorType().name())
                .put("errorCode", npfError.getErrorCode())
                .put("errorMessage", npfError.getErrorMessage());
    }

    public static JSONArray toJsonFromMissions(List<Mission> missions) throws JSONException {
        JSONArray json = new JSONArray();
        // The mission's id is written under missionId, although Mission reads it from the server
        // under id.
        for (Mission mission : missions) {
            json.put(new JSONObject()
                    .put("missionId", mission.getMissionId())
                    .put("name", mission.getName())
                    .put("pointInstantId", mission.getPointInstantId())
                    .put("pointAmount", mission.getPointAmount()));
        }
        return json;
    }

    public static JSONArray toJsonFromRewards(List<Reward> rewards) throws JSONException {
        JSONArray json = new JSONArray();
        for (Reward reward : rewards) {
            json.put(new JSONObject()
                    .put("rewardId", reward.getRewardId())
                    .put("name", reward.getName())
                    .put("price", reward.getPrice()));
        }
        return json;
    }

    public static JSONArray toJsonFromPointWallets(List<PointWallet> pointWallets) throws JSONException {
        JSONArray json = new JSONArray();
        for (PointWallet pointWallet : pointWallets) {
            json.put(new JSONObject()
                    .put("pointInstantId", pointWallet.getPointInstantId())
                    .put("balance", pointWallet.getBalance()));
        }
        return json;
    }

    public static JSONObject toJsonFromVCWallets(Map<String, VirtualCurrencyWallet> wallets) throws JSONException {
        JSONObject json = new JSONObject();
        // Each wallet is stored under its map key. For example, {gem -> wallet named Gems with
        // balance 5} gives {"gem":{"virtualCurrencyName":"Gems","balance":5}}.
        for (Map.Entry<String, VirtualCurrencyWallet> wallet : wallets.entrySet()) {
            json.put(wallet.getKey(), new JSONObject()
                    .put("virtualCurrencyName", wallet.getValue().getVirtualCurrencyName())
                    .put("balance", wallet.getValue().getBalance()));
        }
        return json;
    }

    public static JSONObject toJsonFromVCPurchaseSummaries(Map<String, VirtualCurrencyPurchasedSummary> summaries) throws JSONException {
        JSONObject json = new JSONObject();
        // Same shape as the wallets, with purchasedAmount in place of balance.
        for (Map.Entry<String, VirtualCurrencyPurchasedSummary> summary : summaries.entrySet()) {
            json.put(summary.getKey(), new JSONObject()
                    .put("virtualCurrencyName", summary.getValue().getVirtualCurrencyName())
                    .put("purchasedAmount", summary.getValue().getPurchasedAmount()));
        }
        return json;
    }
}
