/*
 * Bridges native code to the mission API. getAll starts a mission fetch for a group. onComplete
 * caches each returned mission by its id in a static map, then passes JSON text for the list and
 * any error to the native onRetrieveCallback. receiveAvailableGifts can only reach missions in
 * that cache, so it depends on an earlier getAll; its result or lookup failure goes to
 * PointWalletEventHandler's native callback.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.members.Mission;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MissionEventHandler implements Mission.RetrievingCallback {

  /**
   * Static, so it is shared by every handler instance and call. Missions are added or replaced by
   * id and are never removed here.
   */
  private static HashMap<String, Mission> missionsById = new HashMap<>();

  /**
   * The group id bytes are decoded with the platform default charset.
   */
  public static void getAll(byte[] missionGroupId) {
    Mission.getAll(new String(missionGroupId), new MissionEventHandler());
  }

  @Override
  public void onComplete(List<Mission> missions, NPFError npfError) {

    if (missions != null) {
      for (Mission mission : missions) {
        missionsById.put(mission.getMissionId(), mission);
      }
    }

    String missionStr = null;
    String errorStr = null;
    try {
      // A null argument leaves its string null. If missions conversion throws, the error string is
      // never built. If only error conversion throws, the missions string is still sent.
      if (missions != null) {
        missionStr = NativeBridgeUtil.toJsonFromMissions(missions).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    onRetrieveCallback(missionStr, errorStr);
  }

  public static void receiveAvailableGifts(byte[] missionId) {

    // An id not cached yields a 404-coded error sent with a null result through the point wallet
    // callback, and the mission is not called.
    if (! missionsById.containsKey(new String(missionId))) {
      NPFError error =
          new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 404, "Can't find the Mission : " + new String(missionId));
      try {
        PointWalletEventHandler
            .onRetrieveCallback(null, NativeBridgeUtil.toJsonFromNPFError(error).toString());
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      return;
    }
    Mission mission = missionsById.get(new String(missionId));
    PointWalletEventHandler h = new PointWalletEventHandler();
    mission.receiveAvailableGifts(h);
  }

  private static native void onRetrieveCallback(String jsonMissions,
                                               String jsonNPFError);
}
