package com.jaldavan.npf.sdk.members;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.ApiClient;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a mission, whose gift is points.
 */
public class Mission {

    private final static String logTag = Mission.class.getSimpleName();

    private final String missionId;
    private final String name;

    /**
     * The kind of point the gift adds to
     */
    private final String pointInstantId;

    /**
     * The points the gift adds
     */
    private final int pointAmount;

    private Mission(JSONObject json) throws JSONException {
        this.missionId = json.getString("id");
        this.name = json.getString("name");
        this.pointInstantId = json.getString("pointInstantId");
        this.pointAmount = json.getInt("pointAmount");
    }

    public String getMissionId() {
        return missionId;
    }

    public String getName() {
        return name;
    }

    public String getPointInstantId() {
        return pointInstantId;
    }

    public int getPointAmount() {
        return pointAmount;
    }

    /**
     *
     * This interface represents a callback of a retrieving a list request.
     *
     */
    public interface RetrievingCallback {
        void onComplete(List<Mission> missions, NPFError error);
    }

    /**
     * Gets the missions of a group.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     */
    public static void getAll(String missionGroupId, final RetrievingCallback callback) {
        SdkLogger.log(logTag, "Mission.getAll() is called");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("missionGroupId", missionGroupId);
        ApiClient.request("GET", "missions", params, null, body -> ApiClient.items(body, Mission::new), callback::onComplete);
    }

    /**
     * Receives the mission's gift and delivers the point wallets after it.
     * <p>This method is an asynchronous method.
     */
    public void receiveAvailableGifts(final PointWallet.RetrievingCallback callback) {
        SdkLogger.log(logTag, "Mission.receiveAvailableGifts() is called");

        ApiClient.request("POST", "missions/" + missionId + "/gifts", null, null, PointWallet::listFrom, callback::onComplete);
    }
}
