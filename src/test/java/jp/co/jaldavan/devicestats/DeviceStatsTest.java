/*
 * Checks that DeviceStats reads memory figures from the ActivityManager, and battery level and
 * status from the sticky ACTION_BATTERY_CHANGED broadcast. launch() also asserts that starting
 * MyUnityPlayerActivity sets UnityPlayer.currentActivity, because the static getters are called
 * with no context argument.
 */
package jp.co.jaldavan.devicestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.obtarel.unity3d.player.MyUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatsTest {
    private MyUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        assertEquals(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void memoryInfoCarriesTheActivityManagersFigures() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo given = new ActivityManager.MemoryInfo();
        // The figures are byte counts: 4 GiB total, 1 GiB available and a 256 MiB threshold. The
        // threshold reappears as killingProcessThreshold.
        given.totalMem = 4L << 30;
        given.availMem = 1L << 30;
        given.threshold = 256L << 20;
        shadowOf(am).setMemoryInfo(given);

        MemoryInfo info = DeviceStats.getMemoryInfo();
        assertEquals(given.totalMem, info.totalSize);
        assertEquals(given.availMem, info.totalAvailableSize);
        assertEquals(given.threshold, info.killingProcessThreshold);
        // The used sizes, in KB, are not taken from the given MemoryInfo, so only their sign and
        // order are checked. This process uses some memory, and the total used is at least this
        // process's share.
        assertTrue(info.selfUsedSizeKb > 0);
        assertTrue(info.totalUsedSizeKb >= info.selfUsedSizeKb);
    }

    @Test
    public void batteryInfoReadsTheStickyBroadcast() {
        // Level 45 on scale 100 gives 0.45, and a charging status maps to BatteryStatus.Charging.
        battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        BatteryInfo info = DeviceStats.getBatteryInfo();
        assertEquals(0.45, info.level, 1e-9);
        assertEquals(BatteryStatus.Charging.toInt(), info.status);

        // With no scale extra, the level comes out as 0. The unrecognized status 42 maps to
        // Unknown.
        battery(45, -1, 42);
        info = DeviceStats.getBatteryInfo();
        assertEquals(0.0, info.level, 0.0);
        assertEquals(BatteryStatus.Unknown.toInt(), info.status);
    }

    private void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("status", status);
        // A negative scale means the extra is left out entirely, so a broadcast without a scale
        // can be tested.
        if (scale >= 0) {
            intent.putExtra("scale", scale);
        }
        // A sticky broadcast is kept after it is delivered, so a later read gets this latest
        // battery intent.
        activity.sendStickyBroadcast(intent);
    }
}
