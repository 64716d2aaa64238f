/*
 * Static helpers read Android's ActivityManager and the sticky battery broadcast through the Unity
 * player's current activity, and copy the readings into MemoryInfo and BatteryInfo holders.
 * getMemoryInfo combines system-wide figures, this process's PSS and a PSS total over running
 * processes and services from getTotalUsedSize. getBatteryInfo reads one battery intent and passes
 * it to two converters. No state is kept between calls, so each call returns a fresh snapshot.
 */
package jp.co.jaldavan.devicestats;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class DeviceStats {

    /**
     * The three system-wide fields come straight from ActivityManager.MemoryInfo in bytes, while
     * the two PSS fields are in kilobytes.
     */
    public static MemoryInfo getMemoryInfo() {

        ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        //Memory Info Getting
        ActivityManager.MemoryInfo activityMemoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(activityMemoryInfo);

        MemoryInfo memoryInfo = new MemoryInfo();
        memoryInfo.totalSize = activityMemoryInfo.totalMem;
        memoryInfo.totalAvailableSize = activityMemoryInfo.availMem;
        memoryInfo.killingProcessThreshold = activityMemoryInfo.threshold;

        //Own Process Memory
        int pid = Process.myPid();
        // Only one pid is passed, so the returned array has a single entry at index 0.
        Debug.MemoryInfo[] ownProcMemoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
        memoryInfo.selfUsedSizeKb = ownProcMemoryInfo[0].getTotalPss();

        //Get Total Used Memory by Process and Service
        memoryInfo.totalUsedSizeKb = getTotalUsedSize(activityManager);

        return memoryInfo;
    }

    public static BatteryInfo getBatteryInfo() {

        BatteryInfo batteryInfo = new BatteryInfo();

        //Get intent Battery State
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the last sticky battery broadcast.
        Intent intent = UnityPlayer.currentActivity.registerReceiver(null, intentFilter);

        batteryInfo.level = getBatteryLevel(intent);
        batteryInfo.status = getBatteryState(intent);

        return batteryInfo;
    }

    /**
     * Sums total PSS in kilobytes over every running app process, then adds the PSS of the pids
     * behind up to 100 running services. Each list is queried with one getProcessMemoryInfo call
     * covering its whole pid array.
     */
    private static long getTotalUsedSize(ActivityManager activityManager)
    {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();

        int[] procPids = new int[runningAppProcessInfoList.size()];
        String[] procNames = new String[runningAppProcessInfoList.size()];

        int index = 0;
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList)
        {
            procPids[index] = runningAppProcessInfo.pid;
            procNames[index] = runningAppProcessInfo.processName;
            ++index;
        }

        // The result lines up with procPids, so summing it needs no pid lookup.
        Debug.MemoryInfo[] procInfoArray = activityManager.getProcessMemoryInfo(procPids);
        long processSizeKb = 0;
        for (Debug.MemoryInfo memoryInfo : procInfoArray) {
            processSizeKb += memoryInfo.getTotalPss();
        }

        //Running Services (up to 100)
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(100);

        int[] servicePids = new int[runningServiceInfoList.size()];
        String[] serviceNames = new String[runningServiceInfoList.size()];

        for (int serviceIndex = 0; serviceIndex < runningServiceInfoList.size(); serviceIndex++)
        {
            ActivityManager.RunningServiceInfo runningServiceInfo = runningServiceInfoList.get(serviceIndex);
            servicePids[serviceIndex] = runningServiceInfo.pid;
            serviceNames[serviceIndex] = runningServiceInfo.service.getPackageName();
        }

        Debug.MemoryInfo[] serviceInfoArray = activityManager.getProcessMemoryInfo(servicePids);
        for (Debug.MemoryInfo memoryInfo : serviceInfoArray) {
            processSizeKb += memoryInfo.getTotalPss();
        }

        return processSizeKb;
    }

    /**
     * Returns charge as a fraction of scale, for example level 45 over scale 100 gives 0.45.
     */
    private static double getBatteryLevel( Intent intent )
    {
        int charge = intent.getIntExtra( "level", 0 );
        int total = intent.getIntExtra( "scale", 0 );

        double remain = 0.0;
        // A missing or zero scale leaves the result at 0.0 instead of dividing by zero.
        if ( total > 0 )
            remain = (double)charge / (double)total;

        return remain;
    }

    /**
     * Maps the status extra to BatteryStatus ids: charging and full become Charging(1), and
     * discharging and not charging become Unplugged(2). A missing extra (default -1) or any other
     * value stays Unknown(0).
     */
    private static int getBatteryState( Intent intent )
    {
        int state = intent.getIntExtra( "status", -1 );

        int status = BatteryStatus.Unknown.toInt();

        switch( state )
        {
        case BatteryManager.BATTERY_STATUS_CHARGING:
        case BatteryManager.BATTERY_STATUS_FULL:
            status = BatteryStatus.Charging.toInt();
            break;

        case BatteryManager.BATTERY_STATUS_DISCHARGING:
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            status = BatteryStatus.Unplugged.toInt();
            break;
        }

        return status;
    }
}
