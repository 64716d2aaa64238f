// Stand-in for the device's process memory accounting (a device is not rebuilt here): Robolectric
// leaves ActivityManager.getProcessMemoryInfo unanswered, so this reports, for each pid asked, the
// JVM's heap in use as this process's PSS and nothing for any other process.
package com.jaldavan.zara.stubs;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                Runtime runtime = Runtime.getRuntime();
                infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            }
        }
        return infos;
    }
}
