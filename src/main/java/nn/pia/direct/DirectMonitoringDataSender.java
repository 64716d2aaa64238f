/*
 * Queues monitoring packets in a fixed pool of 16 static slots and sends them over UDP from a
 * foreground Android service. SetMonitoringData fills slots. onStartCommand starts a worker thread
 * that runs every 4 seconds while the started package's process exists. On each pass it resolves
 * the server host (with a retry limit) and then sends every filled slot to port 34343. A slot is
 * filled while its size entry is nonzero, and sending resets that size to free it. onDestroy waits
 * for the worker, closes the socket and kills the process.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DirectMonitoringDataSender extends Service {
    /**
     * Intent action the receiver registered in onCreate is filtered on.
     */
    public static final String Action = "DirectMonitoringDataSenderAction";
    private final static String Tag = "DirectMonitoringDataSender";
    private final static int MaxDataMemoryNum = 16;
    /**
     * Compared with a strict greater-than, so failed lookups are tried with the counter at 0, 1
     * and 2; the stop comes once it reaches 3.
     */
    private final static int MaxRetryCountOfMonitoringServerAddressResolve
        = 2;
    public final static int MaxPacketSize = 1472;
    /**
     * Period of the worker loop and poll interval of onDestroy's wait, in milliseconds.
     */
    private final static long MainThreadSleepTime = 4000L;
    /**
     * Checked only between 4000 ms sleeps, so the wait ends at the first check past 15 s, about 16
     * s after it starts.
     */
    private final static int WaitIsThreadAliveTimeOut = 15000;
    private final static int MonitoringDataSendPort = 34343;
    // The monitoring server's host name; a run points it at this machine.
    private final static String MonitoringHostProperty = "pia.monitoring.host";
    /**
     * Static so the static SetMonitoringData and every service instance share one pool; allocated
     * only in onCreate.
     */
    private static byte [][]s_MonitoringPacketData
        = null;
    /**
     * Byte count per slot; 0 marks the slot as empty.
     */
    private static int []s_MonitoringPacketDataSize = null;
    private static Thread s_Thread = null;
    private static boolean s_IsLoop = false;
    private static boolean s_IsOnStart = false;
    /**
     * Port 0 means no server address yet, and MonitoringDataSender sends nothing while it stays 0.
     */
    private static DatagramPacket s_SendPacket = null;
    private static DirectMonitoringDataReceiver
        s_DirectMonitoringDataReceiver = null;
    /**
     * Keeps the receiver registered once per process even when onCreate runs again.
     */
    private static boolean s_IsCallDirectMonitoringDataReceiver = false;
    private Context m_Context = null;
    private WifiManager m_WifiManager = null;
    private ActivityManager m_ActivityManager = null;
    private ConnectivityManager m_ConnectivityManager = null;
    private String m_PackageName = null;
    private InetAddress m_MonitoringDataServerAddress = null;
    private int m_RetryCountOfMonitoringServerAddressResolve = 0;

    private DatagramSocket m_SendSocket = null;
    
    /**
     * Returns the lowest slot whose size is 0, or -1 when all 16 hold data.
     */
    private static int FindEmptyMonitoringPacketDataIndex() {
        int i;

        for (i = 0; i < MaxDataMemoryNum; i++) {
            if (0 == s_MonitoringPacketDataSize[i]) {
                break;
            }
        }
        if (i == MaxDataMemoryNum) {
            i = -1;
        }

        return (i);
    }

    /**
     * Returns the lowest filled slot, so slots drain by index and not by arrival: with slots 3 and
     * 1 filled, slot 1 goes first.
     */
    private int FindMonitoringPacketDataIndex() {
        int i;

        for (i = 0; i < MaxDataMemoryNum; i++) {
            if (0 != s_MonitoringPacketDataSize[i]) {
                break;
            }
        }
        if (i == MaxDataMemoryNum) {
            i = -1;
        }

        return (i);
    }

    /**
     * Treats a missing active network, or any exception from the query, as offline.
     */
    private boolean IsNetworkConnected() {
        boolean isConnected = false;

        try {
            NetworkInfo ni;

            ni = m_ConnectivityManager.getActiveNetworkInfo();
            if (null == ni) {
                return (false);
            }

            isConnected = ni.isConnected();
        } catch(Exception e) {
        }

        return (isConnected);
    }

    /**
     * Called with the class lock held, which SetMonitoringData also takes, so no slot is written
     * during a drain. Any exception from send ends this pass and leaves that slot filled for the
     * next pass.
     */
    private synchronized void MonitoringDataSender() {
        int index = 0;
        if (0 == s_SendPacket.getPort()) {
            return;
        }
        if (!IsNetworkConnected()) {
            return;
        }

        try {
            while (true) {
                index = FindMonitoringPacketDataIndex();
                if (0 > index) {
                    break;
                }

                s_SendPacket.setData(s_MonitoringPacketData[index], 0,
                    s_MonitoringPacketDataSize[index]);
                m_SendSocket.send(s_SendPacket);

                // For example, 1472 bytes gives (1472 + 15) / 16 = 92 iterations, and 1 byte gives
                // 1.
                for (int i = 0
                    ; i < (s_MonitoringPacketDataSize[index] + 15) / 16
                    ; i++) {
                    // パケットサイズに応じた空ループ。
                }
                // Clearing the size frees the slot for SetMonitoringData and lets the loop advance
                // to the next filled slot.
                s_MonitoringPacketData[index][0] = 0;
                s_MonitoringPacketDataSize[index] = 0;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Returns early while offline without counting an attempt. A lookup that throws or yields null
     * increments the counter. Success sets the packet's address and port, which enables sending.
     */
    private void MonitoringServerAddressResolve() {
        if (m_RetryCountOfMonitoringServerAddressResolve
            > MaxRetryCountOfMonitoringServerAddressResolve) {
            return;
        }
        if (null != m_MonitoringDataServerAddress) {
            return;
        }
        if (!IsNetworkConnected()) {
            return;
        }

        try {
            m_MonitoringDataServerAddress
                = InetAddress.getByName(System.getProperty(MonitoringHostProperty, "monitoring.example"));
            if (null != m_MonitoringDataServerAddress) {
                s_SendPacket.setAddress(m_MonitoringDataServerAddress);
                s_SendPacket.setPort(MonitoringDataSendPort);
                return;
            }
        } catch(Exception e) {
        }
        m_RetryCountOfMonitoringServerAddressResolve++;
    }

    /**
     * Clears all slots, so data queued before a new instance is created is dropped. A socket that
     * fails to open stays null.
     */
    @Override
    public void onCreate() {
        m_Context                                 = null;
        m_WifiManager                             = null;
        m_ActivityManager                         = null;
        m_ConnectivityManager                     = null;
        m_PackageName                             = null;
        m_MonitoringDataServerAddress             = null;
        m_RetryCountOfMonitoringServerAddressResolve = 0;
        if ((null == s_MonitoringPacketData)) {
            s_MonitoringPacketData = new byte[MaxDataMemoryNum][MaxPacketSize];
        }
        if ((null == s_MonitoringPacketDataSize)) {
            s_MonitoringPacketDataSize = new int[MaxDataMemoryNum];
        }
        for (int i = 0; i < MaxDataMemoryNum; i++) {
            Arrays.fill(s_MonitoringPacketData[i], (byte)0);
            s_MonitoringPacketDataSize[i] = 0;
        }
        if (null == s_SendPacket) {
            // Initial buffer and length are placeholders; setData replaces them before every send.
            s_SendPacket = new DatagramPacket(s_MonitoringPacketData[0], 0);
        }
        // Forces a fresh resolve before any send on this instance.
        s_SendPacket.setPort(0);
        try {
            if (null == m_SendSocket) {
                m_SendSocket = new DatagramSocket();
            }
        } catch(Exception e) {
            m_SendSocket = null;
        }
        if ((null == s_DirectMonitoringDataReceiver)) {
            s_DirectMonitoringDataReceiver = new DirectMonitoringDataReceiver();
        }
        if (!s_IsCallDirectMonitoringDataReceiver) {
            IntentFilter filter = null;

            filter = new IntentFilter();
            filter.addAction(Action);
            registerReceiver(s_DirectMonitoringDataReceiver, filter);
            s_IsCallDirectMonitoringDataReceiver = true;
        }
    }

    /**
     * Clearing s_IsLoop lets the worker exit after its current sleep. Killing the process at the
     * end also discards all static slots and flags.
     */
    @Override
    public void onDestroy() {
        s_IsOnStart     = false;
        s_IsLoop        = false;

        {
            long startTime = 0;

            startTime = System.currentTimeMillis();
            while (true) {
                if ((null == s_Thread)
                    || (!s_Thread.isAlive())
                    || ((WaitIsThreadAliveTimeOut + startTime)
                        < System.currentTimeMillis())) {
                    break;
                }
                try {
                    Thread.sleep(MainThreadSleepTime);
                } catch(InterruptedException e) {
                }
            }
        }
        m_Context       = null;
        m_WifiManager   = null;
        m_ActivityManager = null;
        m_ConnectivityManager = null;
        m_PackageName   = null;
        m_MonitoringDataServerAddress = null;
        m_RetryCountOfMonitoringServerAddressResolve = 0;
        m_SendSocket.close();
        m_SendSocket = null;

        stopForeground(true);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id doubles as the notification id.
        startForeground(startId, new Notification());
        try {
            // A null intent or component throws here, which stops the service.
            m_PackageName = intent.getComponent().getPackageName();
        } catch(Exception e) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // A start while a worker is already running does not create a second worker.
        if (s_IsOnStart) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        s_IsOnStart = true;

        m_Context           = this;
        m_WifiManager       = (WifiManager)m_Context.getSystemService(
            WIFI_SERVICE);
        m_ActivityManager   = (ActivityManager)m_Context.getSystemService(
            ACTIVITY_SERVICE);
        m_ConnectivityManager
            = (ConnectivityManager)m_Context.getSystemService(
                CONNECTIVITY_SERVICE);

        // Set before the thread starts, otherwise the loop condition would fail on the first
        // check.
        s_IsLoop = true;
        s_Thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (s_IsLoop) {
                            // The worker ends once DirectFacade.IsExistProcess reports the started
                            // package gone. The continue re-reads s_IsLoop and leaves the loop.
                            if (!DirectFacade.IsExistProcess(
                                m_ActivityManager,
                                m_PackageName)) {
                                s_IsLoop = false;
                                continue;
                            }

                            // Returns at once after the first successful resolve, so only the
                            // first passes do lookups.
                            MonitoringServerAddressResolve();
                            synchronized (DirectMonitoringDataSender.class) {
                                MonitoringDataSender();
                            }
                            try {
                                Thread.sleep(MainThreadSleepTime);
                            } catch(InterruptedException e) {
                            }
                        }
                        // Stopping the service leads to onDestroy and the process kill.
                        stopSelf();
                    } catch(Exception e) {
                        stopSelf();
                    }
                }
            };
        s_Thread.start();

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (null);
    }

    /**
     * Copies the first size bytes into the lowest free slot; when all 16 are full the data is
     * dropped. A size above 1472, data shorter than size, or a call before onCreate throws and is
     * swallowed, and the slot's size is not set. A size of 0 leaves the slot empty, so nothing is
     * sent.
     */
    public synchronized static void SetMonitoringData(byte []data, int size) {
        try {
            int index = FindEmptyMonitoringPacketDataIndex();
            if (-1 == index) {
                //空きがない。
                return;
            }

            // Zeroing first clears leftover bytes from a longer earlier packet past the new size.
            Arrays.fill(s_MonitoringPacketData[index], (byte)0);
            for (int i = 0; i < size; i++) {
                s_MonitoringPacketData[index][i] = data[i];
            }
            s_MonitoringPacketDataSize[index] = size;
        } catch(Exception e) {
        }
    }
}
