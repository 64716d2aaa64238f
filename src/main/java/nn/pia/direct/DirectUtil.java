/*
 * Wi-Fi helpers built on WifiManager. Assert and Trace have empty bodies, so every trace call here
 * has no effect. EnableWifi and DisableWifi request a state change and then poll every
 * DirectFacade.WaitChangeWiFiStateTime until the target state is reached or 20 seconds pass.
 * Neither returns whether the change succeeded.
 */
package nn.pia.direct;

import android.content.Context;
import android.net.wifi.WifiManager;

public class DirectUtil {
    private final static String Tag = "DirectUtil";

    // 何もしない。
    public synchronized static void Assert(boolean condition, String diag) {
    }

    // 何もしない。
    public synchronized static void Trace(String type, String message) {
    }

    private synchronized boolean IsWifiEnabled(Context context) {
        boolean result = false;

        Trace(Tag, "called IsWifiEnabled.");

        // The do-while(false) body runs exactly once.
        do {
            WifiManager wifiManager
                = (WifiManager)context.getSystemService(
                        Context.WIFI_SERVICE);

            result = wifiManager.isWifiEnabled();
        } while (false);

        return (result);
    }

    private synchronized void EnableWifi(Context context) {
        Trace(Tag, "called EnableWifi.");

        WifiManager wifiManager
            = (WifiManager)context.getSystemService(
                    Context.WIFI_SERVICE);
        // The return value is ignored; only the polled state decides when the loop ends.
        wifiManager.setWifiEnabled(true);

        final int WifiCommandTimeOutMs = 20000;
        long startTime = 0;
        startTime = System.currentTimeMillis();
        while (wifiManager.getWifiState()
               != WifiManager.WIFI_STATE_ENABLED) {
            // Checked after each state read, so the method can run up to one sleep interval past
            // 20 s.
            if (WifiCommandTimeOutMs + startTime
                < System.currentTimeMillis()) {
                Trace(Tag, "Wi-Fi On is timeout.");
                break;
            }

            try {
                Thread.sleep(DirectFacade.WaitChangeWiFiStateTime);
            } catch (InterruptedException ex) {
                // An interrupt only shortens this sleep, and polling goes on.
                Trace(Tag, "sleep is failed.[" + ex + "]");
            }
        }
    }
    
    private synchronized void DisableWifi(Context context) {
        Trace(Tag, "called DisableWifi.");

        WifiManager wifiManager
            = (WifiManager)context.getSystemService(
                    Context.WIFI_SERVICE);
        // Mirrors EnableWifi, but waits for WIFI_STATE_DISABLED.
        wifiManager.setWifiEnabled(false);

        final int WifiCommandTimeOutMs = 20000;
        long startTime = 0;
        startTime = System.currentTimeMillis();
        while (wifiManager.getWifiState()
               != WifiManager.WIFI_STATE_DISABLED) {
            if (WifiCommandTimeOutMs + startTime
                < System.currentTimeMillis()) {
                Trace(Tag, "Wi-Fi Off is timeout.");
                break;
            }

            try {
                Thread.sleep(DirectFacade.WaitChangeWiFiStateTime);
            } catch (InterruptedException ex) {
                Trace(Tag, "sleep is failed.[" + ex + "]");
            }
        }
    }
}
