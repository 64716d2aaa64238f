/*
 * Bridges native code to the reward API. getAll fetches a reward group. onComplete caches each
 * reward by id and sends JSON text for the list and any error to the native onRetrieveCallback.
 * exchangePoint works only on rewards cached by an earlier getAll, and reports through
 * PointWalletEventHandler.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;
import com.jaldavan.npf.sdk.internal.impl.NativeBridgeUtil;
import com.jaldavan.npf.sdk.members.Reward;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class RewardEventHandler implements Reward.RetrievingCallback {

  /**
   * Static, so it is shared across handler instances. A later fetch overwrites a reward with the
   * same id, and nothing is removed here.
   */
  private static HashMap<String, Reward> rewardsById = new HashMap<>();
  private static String tag = "RewardEventHandler";

  public static void getAll(byte[] rewardGroupId) {
    Reward.getAll(new String(rewardGroupId), new RewardEventHandler());
  }

  @Override
  public void onComplete(List<Reward> rewards, NPFError npfError) {

    if (rewards != null) {
      for (Reward reward : rewards) {
        rewardsById.put(reward.getRewardId(), reward);
      }
    }

    String rewardStr = null;
    String errorStr = null;
    // Conversion failures are only logged. Whichever string was not yet assigned stays null when
    // passed to native code.
    try {
      if (rewards != null) {
        rewardStr = NativeBridgeUtil.toJsonFromRewards(rewards).toString();
      }
      if (npfError != null) {
        errorStr = NativeBridgeUtil.toJsonFromNPFError(npfError).toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    onRetrieveCallback(rewardStr, errorStr);
  }
  /**
   * Both ids are decoded from bytes with the default charset. The point instance id is passed on
   * unchanged to the cached reward.
   */
  public static void exchangePoint(byte[] rewardId, byte[] pointInstantId) {

    // An unknown reward id produces a 404-coded error with a null result through the point wallet
    // callback, then returns without an exchange.
    if (! rewardsById.containsKey(new String(rewardId))) {
      NPFError error =
          new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 404, "Can't find the Reward : " + new String(rewardId));
      try {
        PointWalletEventHandler
            .onRetrieveCallback(null, NativeBridgeUtil.toJsonFromNPFError(error).toString());
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      return;
    }
    Reward reward = rewardsById.get(new String(rewardId));
    PointWalletEventHandler h = new PointWalletEventHandler();
    reward.exchangePoint(new String(pointInstantId), h);
  }

  private static native void onRetrieveCallback(String jsonRewards,
                                               String jsonNPFError);
}
