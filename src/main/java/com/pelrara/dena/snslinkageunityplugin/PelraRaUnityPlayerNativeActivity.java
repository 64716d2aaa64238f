/*
 * Unity native activity that stores each new launch intent, so that getIntent returns the latest
 * intent instead of the one that first created it.
 */
package com.pelrara.dena.snslinkageunityplugin;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class PelraRaUnityPlayerNativeActivity
        extends UnityPlayerNativeActivity {
    public PelraRaUnityPlayerNativeActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getIntent();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }
}
