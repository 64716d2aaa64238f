/*
 * Foreground service that polls DirectFacade.IsExistProcess for the package named in its start
 * intent. After enough consecutive misses, it removes a saved Wi-Fi network whose SSID starts with
 * DIRECT- and turns Wi-Fi off and on again. onCreate builds the watcher thread once, into a static
 * field, and onStartCommand records the package and starts that thread. onDestroy stops the loop,
 * waits for the thread and then kills this process. Static flags carry the loop and reset state
 * between the service and the thread. When the intent has no component, the reset runs at once on
 * a separate thread.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.List;

public class DirectMonitor extends Service
{
    private static final String Tag = "DirectMonitor";

    private static final long SleepTime = 100;
    /**
     * At 100 ms per poll, the test uses >, so the 51st consecutive miss ends the loop.
     */
    private static final int MaxRetryCountOfIsExistProcess = 50;  // 5秒間で終える
    /**
     * Time in milliseconds that onDestroy waits for the watcher thread before killing the process.
     */
    private static final int WaitIsThreadAliveTimeOut = 15000;

    /**
     * Static so the flags are shared with the thread. s_IsOnStart marks a running start, s_IsLoop
     * keeps the watcher polling, and s_IsResetWifiDirect makes the thread reset Wi-Fi after its
     * loop ends.
     */
    private static boolean s_IsOnStart = false;
    private static boolean s_IsResetWifiDirect = false;
    private static boolean s_IsLoop = false;
    private static Thread s_Thread = null;

    private WifiManager m_WifiManager = null;
    private ActivityManager m_ActivityManager = null;
    private String m_PackageName = null;
    private int m_NotExistProcessCount = 0;

    /**
     * Blocks for up to about 40 seconds of waiting, so it is called only from the watcher thread
     * or the fallback thread, never directly from a service callback.
     */
    private void ResetWifiDirect()
    {
        try
        {
            final List<WifiConfiguration> wifiList = m_WifiManager.getConfiguredNetworks();
            // Only the first saved network whose unquoted SSID starts with DIRECT- is removed. A
            // null list throws and is swallowed, and the disconnect and Wi-Fi power cycle below
            // still run.
            for (WifiConfiguration network : wifiList)
            {
                if (network != null)
                {
                    final String ssid = network.SSID.replace("\"", "");
                    if (ssid.startsWith("DIRECT-"))
                    {
                        // 定義されていたWifi階層削除
                        m_WifiManager.removeNetwork(network.networkId);
                        break;
                    }
                }
            }
            m_WifiManager.saveConfiguration();
        }
        catch (Exception e)
        {
            // 握り潰す
        }

        m_WifiManager.disconnect();

        // Wifi関連OFF
        m_WifiManager.setWifiEnabled(false);

        // 20秒までOFF待ち
        final long offTimeOut = 20 * 1000;
        final long offStartTime = System.currentTimeMillis();
        // If Wi-Fi has not reached DISABLED by the timeout, the loop gives up and Wi-Fi is
        // switched on regardless.
        while (m_WifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
        {
            if (offStartTime + offTimeOut < System.currentTimeMillis())
            {
                break;
            }
            else
            {
                try
                {
                    Thread.sleep(SleepTime);
                }
                catch (InterruptedException e)
                {
                    //握りつぶし
                }
            }
        }

        // Wifi関連ON
        m_WifiManager.setWifiEnabled(true);

        // 20秒までON待ち
        final long onTimeOut = 20 * 1000;
        final long onStartTime = System.currentTimeMillis();
        while (m_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
        {
            if (onStartTime + onTimeOut < System.currentTimeMillis())
            {
                return; // Wifi が有効化されるのを待機していたのをやめる場合
            }
            else
            {
                try
                {
                    Thread.sleep(SleepTime);
                }
                catch (InterruptedException e)
                {
                    //握りつぶし
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        m_WifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        m_ActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        m_PackageName = null;
        m_NotExistProcessCount = 0;

        // サービス監視
        if (s_Thread == null)
        {
            // The thread is created only while s_Thread is null and is never replaced. A Java
            // Thread can be started once only, so a second start() in this process would throw
            // IllegalThreadStateException.
            s_Thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A found process resets the miss count, so only consecutive misses add
                        // up.
                        while (s_IsLoop)
                        {
                            // プロセスが存在しなくなったか？
                            if (DirectFacade.IsExistProcess(m_ActivityManager, m_PackageName))
                            {

                                // カウントリセット(リトライ回数のチェックを初期化しておく)
                                m_NotExistProcessCount = 0;
                            }
                            else
                            {
                                // カウントアップ
                                ++m_NotExistProcessCount;

                                // MaxRetryCountOfIsExistProcess回、同じプロセスが存在しなかった場合
                                if (m_NotExistProcessCount > MaxRetryCountOfIsExistProcess)
                                {
                                    // continue re-tests s_IsLoop, which is now false, so the loop
                                    // exits without sleeping and goes straight to the reset.
                                    s_IsLoop = false;
                                    s_IsResetWifiDirect = true;
                                    continue;
                                }
                            }

                            try
                            {
                                Thread.sleep(SleepTime);
                            }
                            catch (InterruptedException e)
                            {
                                // 何もしない
                            }
                        }

                        // onStartCommand sets this flag, so a loop ended by the miss count resets
                        // Wi-Fi. onDestroy clears the flag before ending the loop, so a shutdown
                        // through onDestroy skips the reset.
                        if (s_IsResetWifiDirect)
                        {
                            ResetWifiDirect();
                        }

                        DirectMonitor.this.stopSelf();
                    }
                    catch (Exception e)
                    {
                        // 握り潰す
                        DirectMonitor.this.stopSelf();
                    }
                }
            };
        }
    }

    @Override
    public void onDestroy()
    {
        s_IsOnStart = false;
        s_IsResetWifiDirect = false;
        s_IsLoop = false;

        // スレッドの停止
        final long onStartTime = System.currentTimeMillis();
        // With s_IsLoop cleared, the thread leaves its loop within one 100 ms sleep; inside
        // ResetWifiDirect it can take longer, and the wait gives up after 15 seconds.
        while (s_Thread != null && s_Thread.isAlive())
        {
            if (onStartTime + WaitIsThreadAliveTimeOut < System.currentTimeMillis())
            {
                break;
            }
            else
            {
                try
                {
                    Thread.sleep(SleepTime);
                }
                catch (InterruptedException e)
                {
                    //握りつぶし
                }
            }
        }

        m_WifiManager = null;
        m_ActivityManager = null;
        m_PackageName = null;

        stopForeground(true);
        // Ends this app's own process, which also stops any thread still running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId )
    {
        // Foreground status is requested first, with startId as the notification ID.
        startForeground(startId, new Notification() );
        
        try
        {
            // The guarded block only reads into a local. The assignment below dereferences the
            // intent and its component without checks, so a null intent, as on a sticky restart,
            // or a null component throws into the catch.
            if (intent != null)
            {
                if (intent.getComponent() != null)
                {
                    // 場合によっては、ここで例外が発生する
                    final String packageName = intent.getComponent().getPackageName();
                }
            }
            // 場合によっては、ここで例外が発生する
            m_PackageName = intent.getComponent().getPackageName();
        }
        catch (Exception e)
        {
            // Fallback path: reset Wi-Fi on a new thread and stop, without starting the watcher.
            new Thread()
            {
                @Override
                public void run()
                {
                    ResetWifiDirect();

                    DirectMonitor.this.stopSelf();
                }
            }.start();
            
            return android.app.Service.START_NOT_STICKY;
        }

        // A repeated start calls stopSelf(), which ends the service; onDestroy then stops the
        // watcher and kills the process.
        if (s_IsOnStart)
        {
            stopSelf();
            return android.app.Service.START_NOT_STICKY;
        }

        s_IsOnStart = true;
        s_IsResetWifiDirect = true;
        s_IsLoop = true;
        s_Thread.start();

        // START_STICKY asks the system to recreate the service if it is killed; the recreated
        // start may get a null intent and take the fallback path.
        return android.app.Service.START_STICKY;
    }
}
