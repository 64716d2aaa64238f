package com.jaldavan.npf.sdk.members;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.ApiClient;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a reward, which is exchanged for points.
 */
public class Reward {

    private final static String logTag = Reward.class.getSimpleName();

    private final String rewardId;
    private final String name;

    /**
     * The points an exchange spends
     */
    private final int price;

    private Reward(JSONObject json) throws JSONException {
        this.rewardId = json.getString("id");
        this.name = json.getString("name");
        this.price = json.getInt("price");
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    /**
     *
     * This interface represents a callback of a retrieving a list request.
     *
     */
    public interface RetrievingCallback {
        void onComplete(List<Reward> rewards, NPFError error);
    }

    /**
     * Gets the rewards of a group.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     */
    public static void getAll(String rewardGroupId, final RetrievingCallback callback) {
        SdkLogger.log(logTag, "Reward.getAll() is called");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rewardGroupId", rewardGroupId);
        ApiClient.request("GET", "rewards", params, null, body -> ApiClient.items(body, Reward::new), callback::onComplete);
    }

    /**
     * Exchanges points of the given kind for the reward and delivers the point wallets after it.
     * <p>This method is an asynchronous method.
     */
    public void exchangePoint(String pointInstantId, final PointWallet.RetrievingCallback callback) {
        SdkLogger.log(logTag, "Reward.exchangePoint() is called");

        JSONObject body = new JSONObject();
        try {
            body.put("pointInstantId", pointInstantId);
        } catch (JSONException ex) {
            SdkLogger.log(logTag, "Failed making request JSON object", ex);
            throw new IllegalArgumentException("Please check pointInstantId parameter");
        }
        ApiClient.request("POST", "rewards/" + rewardId + "/exchange", null, body, PointWallet::listFrom, callback::onComplete);
    }
}
