package com.jaldavan.npf.sdk.internal.bridge.unity;

import android.util.Base64;

import com.google.protobuf.MessageLite;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the answers of the bridge's services back to Unity: the callback id and each message's
 * bytes as Base64 text, in their slots; a null message stays null.
 */
public final class BridgeCore {
    public static final BridgeCore INSTANCE = new BridgeCore();

    static final String GAME_OBJECT = "NPFBridge";
    static final String METHOD = "ExecuteCommand";

    private BridgeCore() {
    }

    public final void executeCommand(String callbackId, MessageLite... messages) {
        try {
            JSONArray payloads = new JSONArray();
            for (MessageLite message : messages) {
                payloads.put(message != null ? Base64.encodeToString(message.toByteArray(), Base64.NO_WRAP) : JSONObject.NULL);
            }
            JSONObject command = new JSONObject().put("callbackId", callbackId).put("messages", payloads);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, command.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
