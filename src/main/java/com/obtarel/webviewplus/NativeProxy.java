package com.obtarel.webviewplus;

import android.app.Activity;

import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandFactory;
import com.obtarel.webviewplus.common.MLog;
import com.unity3d.player.UnityPlayer;

/**
 * Entry point from the C# side: one JSON string per command. Answers go back through
 * UnityPlayer.UnitySendMessage.
 */
public class NativeProxy {

    public static Activity currentActivity;

    /**
     * Creates the command that the JSON names and posts it. Returns post()'s retValue, or
     * DEFAULT_ERROR's value when the JSON is rejected.
     */
    public static int postCommand(String paramJson) {
        currentActivity = UnityPlayer.currentActivity;

        Command cmd;
        try {
            cmd = CommandFactory.create(paramJson);
        }
        catch (Throwable t) {
            MLog.e(t);
            return Command.DEFAULT_ERROR.retValue;
        }
        return cmd.post().retValue;
    }

    public static void sendMessage(String gameObjectName, String method, String value) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, value);
    }
}
