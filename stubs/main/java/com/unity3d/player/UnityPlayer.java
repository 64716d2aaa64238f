// Stand-in for Unity's player class (the engine that hosts the game is not rebuilt here).
// UnitySendMessage logs what it would hand to the game so that a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "\t" + method + "\t" + message);
    }
}
