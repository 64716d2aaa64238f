/*
 * Drives Wi-Fi and Wi-Fi Direct (P2P) for a local session. It advertises and discovers a DNS-SD
 * service whose text record carries session fields and chunked application data, creates and
 * removes P2P groups, saves and joins a group's access point as an ordinary Wi-Fi network, and
 * binds the process to that network. Nearly all state is static, so every instance shares one set
 * of managers, channel, listeners, barrier and broadcast receiver; Initialize must run before
 * other calls, and Finalize tears the state down. Each asynchronous WifiP2pManager request follows
 * the same steps: GetUseWifiP2pResult checks preconditions, the action listener is started, a
 * two-party CyclicBarrier is reset, the request is issued, and the caller waits up to one second
 * for AsyncProcessCountDown, then returns the code that SetAsyncResult left in s_AsyncResult.
 * Device build strings are exposed as fixed 256-byte zero-terminated buffers.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DirectFacade
{
    private static final String CallTag = "DirectFacadeCalled";
    private final static String Tag = "DirectFacade";

    /**
     * GetByte captures each Build string once, at class load, into its own 256-byte
     * zero-terminated buffer. The getters below return these same arrays, so a caller that writes
     * into one changes it for every later caller.
     */
    private final static byte[] DeviceBoard       = GetByte( Build.BOARD );
    private final static byte[] DeviceBootloader  = GetByte( Build.BOOTLOADER );
    private final static byte[] DeviceBrand       = GetByte( Build.BRAND );
    private final static byte[] DeviceName        = GetByte( Build.DEVICE );
    private final static byte[] DeviceDisplay     = GetByte( Build.DISPLAY );
    private final static byte[] DeviceFingerPrint = GetByte( Build.FINGERPRINT );
    private final static byte[] DeviceHardware    = GetByte( Build.HARDWARE );
    private final static byte[] DeviceHost        = GetByte( Build.HOST );
    private final static byte[] DeviceId          = GetByte( Build.ID );
    private final static byte[] DeviceManufacturer = GetByte( Build.MANUFACTURER );
    private final static byte[] DeviceModel       = GetByte( Build.MODEL );
    private final static byte[] DeviceProduct     = GetByte( Build.PRODUCT );
    private final static byte[] DeviceTags        = GetByte( Build.TAGS );
    /**
     * Build.TIME is a long, so it is stored as its decimal text; a value of 12345 becomes the
     * bytes of "12345" followed by a zero byte.
     */
    private final static byte[] DeviceTime        = GetByte( String.valueOf( Build.TIME ) );
    private final static byte[] DeviceType        = GetByte( Build.TYPE );
    /**
     * A fixed buffer holding the bytes of "unknown", returned by GetUnknown.
     */
    private final static byte[] DeviceUnknown     = GetByte( "unknown" );
    private final static byte[] DeviceUser        = GetByte( Build.USER );
    private final static byte[] DeviceVersionCodename = GetByte( Build.VERSION.CODENAME );
    private final static byte[] DeviceVersionIncremental = GetByte( Build.VERSION.INCREMENTAL );
    private final static byte[] DeviceVersionRelease = GetByte( Build.VERSION.RELEASE );

    /**
     * Size of every buffer GetByte returns. When the source fills the buffer, content is cut to
     * 255 bytes to keep room for the terminating zero.
     */
    private final static int MaxByteDataSize = 256;
    /**
     * Length of s_ConnectDeviceAddress; SetConnectDeviceAddress copies exactly this many bytes
     * into it.
     */
    public final static int MaxDeviceAAddressSize = 18;
    /**
     * EnableWifi, DisableWifi and ResetWifi poll the Wi-Fi state every WaitChangeWiFiStateTime ms
     * and give up after this many ms, so one wait is at most about 200 polls.
     */
    public final static int WaitChangeWiFiStateTimeOut = 20000;
    public final static int WaitChangeWiFiStateTime = 100;

    private static final int WaitSaveConfigurationTimeOut = 10000;
    /**
     * Finalize keeps stopping the monitor service for up to this many ms while its process is
     * still listed.
     */
    private static final int WaitIsExistProcessTimeOut = 20000;
    private static final int WaitNetworkInterfaceEnumerationTimeOut = 5000;
    /**
     * IsExistProcess stops scanning the process list once this many ms have passed since it
     * started.
     */
    private static final int IsExistProcessTimeOut = 1000;
    private static final int CallSaveConfigurationInterval = 500;
    /**
     * Sleep between process checks in Finalize's stop loop.
     */
    private static final int CallIsExistProcessInterval = 50;
    /**
     * WaitAsyncProcessing and AsyncProcessCountDown each wait at most this many ms at the barrier,
     * so an unanswered P2P request costs about one second.
     */
    private static final long CyclicBarrierAwaitTimeout = 1000;
	
    private Context m_Context = null;
    /**
     * Static fields are shared by every DirectFacade instance. The m_ fields belong to one
     * instance, but Initialize and Finalize reset them.
     */
    private static WifiManager s_WifiManager = null;
    private WifiP2pManager m_WifiP2pManager = null;
    private static WifiP2pManager.Channel s_Channel = null;
    private ActivityManager m_ActivityManager = null;
    private ConnectivityManager m_ConnectivityManager = null;
    private static DirectActionListener s_DirectActionListener = null;
    private static DirectBroadcastReceiver s_DirectBroadcastReceiver = null;
    /**
     * True once the broadcast receiver has been registered with a context. Initialize uses it to
     * register the receiver only once, and Finalize uses it to unregister only a receiver that was
     * registered.
     */
    private static boolean s_IsCallDirectBroadcastReceiver = false;
    /**
     * Wi-Fi P2P availability as last passed to SetWifiP2pEnabled; GetUseWifiP2pResult refuses P2P
     * requests while it is false.
     */
    private static boolean s_IsWifiP2pEnabled = false;
    /**
     * Outcome of the last group query made by IsExistGroup or IsExistHostGroup.
     */
    private static boolean s_IsAsyncSuccess = false;
    /**
     * Result code of the current asynchronous P2P request. SetAsyncResult writes it, the waiting
     * wrapper overwrites it on a timeout or error, and the request wrappers return it.
     */
    private static int s_AsyncResult = 0;
    /**
     * SSID and passphrase of the group to join or host. SetConnectSsidAndPassword fills them from
     * a discovered service, IsExistGroup fills them from the local group, and AddLocalService
     * publishes them as keys e and f.
     */
    private String m_ConnectSsid = null;
    private String m_ConnectPassword = null;
    /**
     * Session filter set by AddServiceRequest; every per-index getter uses it to pick entries from
     * the receiver's discovered list.
     */
    private long m_LocalCommunicationId = 0;
    private short m_SceneId = 0;
    /**
     * Address of the device chosen for connection: an 18-byte buffer that Initialize allocates and
     * zeroes and SetConnectDeviceAddress fills.
     */
    private static byte[] s_ConnectDeviceAddress = null;
    /**
     * Two-party barrier that pairs the thread issuing a P2P request with the thread that reports
     * its completion.
     */
    private static CyclicBarrier s_CyclicBarrier = null;
    private static WifiConfiguration s_WifiConfig = null;
    private static WifiP2pDnsSdServiceRequest s_DnsServiceRequest = null;
    /**
     * Reusable map for the DNS-SD text record built in AddLocalService; it is cleared after each
     * request.
     */
    private static Map<String, String> s_DnsDeviceInfo = null;
    private static WifiP2pDnsSdServiceInfo s_DnsServiceInfo = null;
    /**
     * Values this device advertises. AddLocalService reads them, and UpdateLocalServices changes
     * them between advertisements.
     */
    private static DirectServiceDeviceInfo s_ServiceDeviceInfo = null;
    private static DirectGroupInfoListener s_GroupInfoListener = null;
    /**
     * Process name of the monitor service (the package name plus ":DirectMonitor"), used to tell
     * whether the service is still running.
     */
    private static String s_DirectMonitorProcessName = null;
    private static Intent s_DirectMonitorIntentClass = null;
    private static Intent s_DirectMonitoringDataSenderIntentClass = null;
    /**
     * Broadcast intent reused by SetMonitoringData; its extras are overwritten on each send.
     */
    private static Intent s_DirectMonitoringDataSenderIntentAction = null;
    /**
     * Operating channel requested by SetChannel, taken from the channelNumber passed to
     * AddLocalService.
     */
    private int m_ChangeChannel = 0;
    private static boolean s_IsCallInitialize = false;
    /**
     * Buffer size for application data, reported by GetApplicationDataBufferSize.
     */
    private final static int MaxApplicationDataSize = 384;
    /**
     * Service type and instance name of the advertised DNS-SD service.
     */
    private static final String DnsServiceType = "_pia._tcp";
    private static final String DnsInstanceName = "PiaDirectTest";
    private static final String CommonKey = "COMMON_KEY_PLACEHOLDER";

    /**
     * Result codes returned by the P2P wrappers, GetUseWifiP2pResult and Initialize;
     * SetAsyncResult maps WifiP2pManager failure reasons onto them.
     */
    public static final int ResultDescription_Success = 0;
    public static final int ResultDescription_TemporaryUnavailable = 1;
    public static final int ResultDescription_WifiOff = 2;
    public static final int ResultDescription_Unsupported = 3;
    public static final int ResultDescription_WifiDirectBusyError = 4;
    public static final int ResultDescription_NoServiceRequests = 5;
    public static final int ResultDescription_TimeOut = 6;
    public static final int ResultDescription_ErrorOccurred = 7;

    /**
     * API levels that gate platform calls: foreground service start from Oreo, saveConfiguration
     * only before Nougat, bindProcessToNetwork from Marshmallow and setProcessDefaultNetwork from
     * Lollipop.
     */
    public static final int OreoApiLevel = 26;
    public static final int NougatApiLevel = 24;
    public static final int MarshmallowApiLevel = 23;
    public static final int LollipopApiLevel = 21;

    /**
     * Clears the manager references and session values. s_WifiManager is static, so a new instance
     * leaves every instance without a Wi-Fi manager until Initialize runs again.
     */
    public DirectFacade()
    {
        s_WifiManager = null;
        m_WifiP2pManager = null;
        m_ActivityManager = null;
        m_ConnectivityManager = null;
        m_ConnectSsid = null;
        m_ConnectPassword = null;
        m_LocalCommunicationId = 0;
        m_SceneId = 0;
        m_ChangeChannel = 0;
    }

    /**
     * Publishes s_ServiceDeviceInfo as a DNS-SD service. Keys a to d carry the session id, scene
     * id, current participant count and maximum entries; e and f carry the SSID and passphrase; g
     * carries the data size; the application data is split into DirectBeaconDataDivision-byte
     * chunks keyed by their start offsets. Returns the completion code, or a precondition,
     * start-up, timeout or barrier error.
     */
    private synchronized int AddLocalService()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        s_DnsDeviceInfo.put( "a", "" + s_ServiceDeviceInfo.localCommunicationId );
        s_DnsDeviceInfo.put( "b", "" + s_ServiceDeviceInfo.sceneId );
        s_DnsDeviceInfo.put( "c", "" + s_ServiceDeviceInfo.currentParticipantNum );
        s_DnsDeviceInfo.put( "d", "" + s_ServiceDeviceInfo.maxEntry );
        s_DnsDeviceInfo.put( "e", m_ConnectSsid );
        s_DnsDeviceInfo.put( "f", m_ConnectPassword );

        s_DnsDeviceInfo.put( "g", "" + s_ServiceDeviceInfo.applicationDataSize );
        // Chunk keys are decimal start offsets. For a size of two and a half chunks the keys are
        // 0, one chunk size and twice the chunk size, and the last entry holds only the remaining
        // half chunk because its end is clamped to applicationDataSize.
        for( int l_ = 0; l_ < s_ServiceDeviceInfo.applicationDataSize; l_ += DirectServiceDeviceInfo.DirectBeaconDataDivision )
        {
            if( ( l_ + DirectServiceDeviceInfo.DirectBeaconDataDivision ) > s_ServiceDeviceInfo.applicationDataSize )
            {
                s_DnsDeviceInfo.put( "" + l_, ByteToString( s_ServiceDeviceInfo.applicationData, l_, s_ServiceDeviceInfo.applicationDataSize ) );
            }
            else
            {
                s_DnsDeviceInfo.put( "" + l_, ByteToString( s_ServiceDeviceInfo.applicationData, l_, l_ + DirectServiceDeviceInfo.DirectBeaconDataDivision ) );
            }
        }

        s_DnsServiceInfo = WifiP2pDnsSdServiceInfo.newInstance( DnsInstanceName, DnsServiceType, s_DnsDeviceInfo );

        // A false return from Startup is reported as TemporaryUnavailable before the barrier or
        // the P2P request is touched.
        if( !s_DirectActionListener.Startup( "AddLocalService" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        // The barrier must be reset before the request is issued, so that a completion arriving
        // quickly meets a fresh barrier rather than one broken by an earlier timeout.
        StartAsyncProcessing();

        m_WifiP2pManager.addLocalService( s_Channel, s_DnsServiceInfo, s_DirectActionListener );

        // Clearing the map stops chunk keys from a longer earlier payload from being published by
        // a later call with less data.
        s_DnsDeviceInfo.clear();

        // A successful wait only proves that the completion side arrived; the actual outcome is
        // whatever SetAsyncResult stored in s_AsyncResult. On a timeout no completion arrived for
        // this request, so the listener is cleaned up, and the wait result replaces s_AsyncResult.
        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Stores the session values and the requested channel, starts the participant count at 1 for
     * this device, then advertises through AddLocalService. Only the applicationData array
     * reference is stored, so its contents at advertisement time are what get published.
     */
    private synchronized int AddLocalService( long localCommunicationId, short sceneId, short maxEntry, byte[] applicationData, int applicationDataSize, int channelNumber )
    {
        m_ChangeChannel = channelNumber;
        s_ServiceDeviceInfo.localCommunicationId = localCommunicationId;
        s_ServiceDeviceInfo.sceneId = sceneId;
        s_ServiceDeviceInfo.currentParticipantNum = 1;
        s_ServiceDeviceInfo.maxEntry = maxEntry;
        s_ServiceDeviceInfo.applicationDataSize = applicationDataSize;
        s_ServiceDeviceInfo.applicationData = applicationData;

        return AddLocalService();
    }

    /**
     * Adds the given access point as a WPA/WPA2 PSK network. Quotes are stripped first and the
     * values are rewrapped in exactly one pair, the form WifiConfiguration expects for text SSIDs
     * and passphrases; an SSID not starting with "DIRECT-" is refused. Returns true only when
     * addNetwork gives a network id other than -1.
     */
    private synchronized boolean AddNetwork( String ssid, String password )
    {
        String SsidData = ssid.replace( "\"", "" );
        String PasswordData = password.replace( "\"", "" );

        if( !SsidData.startsWith( "DIRECT-" ) )
        {
            return false;
        }

        // s_WifiConfig is one shared object, so every call rewrites the fields of the same
        // configuration.
        s_WifiConfig.SSID  = ( "\"" + SsidData + "\"" );
        s_WifiConfig.preSharedKey  = ( "\"" + PasswordData + "\"" );

        s_WifiConfig.status = WifiConfiguration.Status.ENABLED;
        s_WifiConfig.priority = 1;

        s_WifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
        s_WifiConfig.allowedProtocols.set( WifiConfiguration.Protocol.WPA );

        s_WifiConfig.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );

        if( s_WifiManager == null )
        {
            return false;
        }
        int networkId = s_WifiManager.addNetwork( s_WifiConfig );
        if( networkId != -1 )
        {
            // The configuration is saved explicitly only below API 24.
            if( Build.VERSION.SDK_INT < NougatApiLevel )
            {
                s_WifiManager.saveConfiguration();
            }
        }
        return networkId != -1;
    }

    /**
     * Starts service discovery for one session. The session id and scene id are remembered for the
     * per-index getters and handed to the receiver as a filter before the request is issued, so
     * even the first response is filtered. The request comes from
     * WifiP2pDnsSdServiceRequest.newInstance() with no arguments, which asks for all DNS-SD
     * services.
     */
    private synchronized int AddServiceRequest( long localCommunicationId, short sceneId )
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        m_LocalCommunicationId = localCommunicationId;
        m_SceneId = sceneId;

        if( !s_DirectActionListener.Startup( "AddServiceRequest" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        s_DirectBroadcastReceiver.SetFilterServiceInfo( localCommunicationId, sceneId );

        m_WifiP2pManager.addServiceRequest( s_Channel, s_DnsServiceRequest, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Completion side of the barrier handshake. Being static, it locks the class monitor rather
     * than the instance monitor held by the waiting wrapper, so it can run while that wrapper
     * waits. Exceptions are swallowed, so a completion that comes after the waiter timed out
     * (barrier broken), or that waits a second alone, simply returns.
     */
    public static synchronized void AsyncProcessCountDown()
    {
        try
        {
            s_CyclicBarrier.await( CyclicBarrierAwaitTimeout, TimeUnit.MILLISECONDS );
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Binds the whole process to the network whose extra info, with quotes removed, equals
     * m_ConnectSsid, so later sockets go through the Wi-Fi Direct access point. Returns the bind
     * result, false when no network matches, and true below API 21, where neither binding call
     * exists.
     */
    private synchronized boolean BindWifiDirectAp()
    {
        if( Build.VERSION.SDK_INT >= LollipopApiLevel )
        {
            for( Network network : m_ConnectivityManager.getAllNetworks() )
            {
                NetworkInfo networkInfo = m_ConnectivityManager.getNetworkInfo( network );
                String info = networkInfo.getExtraInfo();
                if( info == null )
                {
                    continue;
                }
                String ssid = info.replace("\"", "" );
                if( ssid.equals( m_ConnectSsid ) )
                {
                    if( Build.VERSION.SDK_INT >= MarshmallowApiLevel )
                    {
                        return m_ConnectivityManager.bindProcessToNetwork( network );
                    }
                    else if( Build.VERSION.SDK_INT >= LollipopApiLevel )
                    {
                        return ConnectivityManager.setProcessDefaultNetwork( network );
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Renders n[iStart] through n[iEnd-1] as signed decimal values, each followed by a comma; {1,
     * -2, 3} with 0 and 3 gives "1,-2,3,". It stops at the last array element if iEnd runs past
     * it, returns "null" for a null array and an empty string for an empty one.
     */
    private synchronized String ByteToString( byte[] n, int iStart, int iEnd )
    {
        if( n == null )
        {
            return "null";
        }
        if( n.length == 0 )
        {
            return "";
        }

        StringBuilder strData = new StringBuilder();
        for( int l_ = iStart; l_ < iEnd; l_++ )
        {
            strData = strData.append( n[ l_ ] ).append( "," );
            if( l_ == n.length - 1 )
            {
                return strData.toString();
            }
        }
        return strData.toString();
    }

    /**
     * Cancels a pending P2P connect, with the same precondition, listener, barrier and timeout
     * handling as AddLocalService.
     */
    private synchronized int CancelConnect()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "CancelConnect" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.cancelConnect( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Withdraws every locally registered service through clearLocalServices, using the standard
     * listener and barrier handshake.
     */
    private synchronized int ClearLocalServices()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "ClearLocalServices" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.clearLocalServices( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Drops all service discovery requests on the channel, using the same handshake; the
     * receiver's filter set in AddServiceRequest is left as it was.
     */
    private synchronized int ClearServiceRequests()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "ClearServiceRequests" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.clearServiceRequests( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Makes the saved network whose SSID equals m_ConnectSsid the one to join, passing
     * disableOthers=true for it and false for every other saved network. A failure on one network
     * is swallowed so the rest are still processed, while an exception from the list itself ends
     * the loop. Does nothing when the address buffer is empty or no Wi-Fi manager exists.
     */
    private synchronized void ConnectWifiDirectAP()
    {
        if( s_ConnectDeviceAddress.length == 0 )
        {
            return;
        }

        if( s_WifiManager == null )
        {
            return;
        }

        boolean Result = false;
        try
        {
            List<WifiConfiguration> configs = s_WifiManager.getConfiguredNetworks();
            for( WifiConfiguration config : configs )
            {
                String ssid = config.SSID.replace( "\"", "" );
                if( ssid.equals( m_ConnectSsid ) )
                {
                    try
                    {
                        s_WifiManager.enableNetwork( config.networkId, true );
                    }
                    catch( Exception e )
                    {
                    }
                    Result = true;
                    continue;
                }
				
                try
                {
                    s_WifiManager.enableNetwork( config.networkId, false );
                }
                catch( Exception e )
                {
                }
            }
        }
        catch( Exception e )
        {
        }

        if( !Result )
        {
            return;
        }
    }

    /**
     * Turns a throwable's printed stack trace into a GetByte buffer, so only its first 255 bytes
     * survive.
     */
    private synchronized byte[] ConvertFromThrowableIntoByte( Throwable tr )
    {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter( writer );
        tr.printStackTrace( printWriter );

        return GetByte( writer.toString() );
    }

    /**
     * Asks the platform to form a P2P group with this device as owner, using the standard
     * handshake; IsExistGroup can then read the group's name and passphrase.
     */
    private synchronized int CreateGroup()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "CreateGroup" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.createGroup( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Looks up deletePersistentGroup by name through reflection and calls it for network ids 0
     * through 31 with no listener. Every method with that name is tried, and the first exception,
     * from a mismatched signature or from the call itself, silently ends the whole loop.
     */
    private synchronized void DeletePersistentGroups()
    {
        try
        {
            Method[] methods = WifiP2pManager.class.getMethods();
			
            for( int l_ = 0; l_ < methods.length; l_++ )
            {
                if( methods[ l_ ].getName().equals( "deletePersistentGroup" ) )
                {
                    for( int netId = 0; netId < 32; netId++ )
                    {
                        methods[ l_ ].invoke( m_WifiP2pManager, s_Channel, netId, null );
                    }
                }
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Requests Wi-Fi off, then polls every 100 ms until the state reads disabled or 20 s pass.
     * After a timeout it returns without reporting whether the change happened.
     */
    private synchronized void DisableWifi()
    {
        if( s_WifiManager == null )
        {
            return;
        }
        s_WifiManager.setWifiEnabled( false );
        long TimeOut = System.currentTimeMillis();
        while( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED )
        {
            if( ( TimeOut + WaitChangeWiFiStateTimeOut ) < System.currentTimeMillis() )
            {
                break;
            }

            try
            {
                Thread.sleep( WaitChangeWiFiStateTime );
            }
            catch( InterruptedException ex )
            {
            }
        }
    }

    /**
     * Returns true without acting when Wi-Fi is not fully enabled, false when there is no manager,
     * and otherwise the result of disconnect.
     */
    private synchronized boolean DisconnectWifiAP()
    {
        if( s_WifiManager == null )
        {
            return false;
        }
        if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            return true;
        }
        return s_WifiManager.disconnect();
    }

    /**
     * Disconnects only when the current SSID starts with "DIRECT-", leaving any other network
     * connected; errors are swallowed.
     */
    private synchronized void DisconnectWifiDirectAp()
    {
        if( s_WifiManager == null )
        {
            return;
        }
        try
        {
            if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
            {
                return;
            }
            String ssid = s_WifiManager.getConnectionInfo().getSSID();
            ssid = ssid.replace( "\"", "" );
            if( ssid.startsWith( "DIRECT-" ) )
            {
                s_WifiManager.disconnect();
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Starts a service discovery round, using the standard handshake; results reach the receiver,
     * filtered by the session set in AddServiceRequest.
     */
    private synchronized int DiscoverServices()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "DiscoverServices" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.discoverServices( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Mirror of DisableWifi: requests Wi-Fi on and waits up to 20 s for the enabled state.
     */
    private synchronized void EnableWifi()
    {
        if( s_WifiManager == null )
        {
            return;
        }
        s_WifiManager.setWifiEnabled( true );
        long TimeOut = System.currentTimeMillis();
        while( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            if( ( TimeOut + WaitChangeWiFiStateTimeOut ) < System.currentTimeMillis() )
            {
                break;
            }

            try
            {
                Thread.sleep( WaitChangeWiFiStateTime );
            }
            catch( InterruptedException ex )
            {
            }
        }
    }

    /**
     * Tears down what Initialize set up, in order. It stops the monitor service and waits, up to
     * 20 s at 50 ms intervals, until its process is gone; finalizes the receiver, device info and
     * group listener; unregisters the receiver if it was registered; drops the managers; and
     * unbinds the process from any network. The channel, receiver and listener objects stay in
     * their static fields, so the next Initialize reuses them.
     */
    private synchronized void Finalize()
    {
        s_IsCallInitialize = false;
        if( s_DirectMonitorIntentClass != null && m_Context != null )
        {
            long TimeOut = System.currentTimeMillis();
            while( true )
            {
                try
                {
                    // stopService is repeated on each pass because the process can outlive one
                    // request; its exceptions are ignored.
                    m_Context.stopService( s_DirectMonitorIntentClass );
                }
                catch( Exception e )
                {
                }
                if( !IsExistProcess( m_ActivityManager, s_DirectMonitorProcessName ) )
                {
                    break;
                }
                if( ( TimeOut + WaitIsExistProcessTimeOut ) < System.currentTimeMillis() )
                {
                    break;
                }

                try
                {
                    Thread.sleep( CallIsExistProcessInterval );
                }
                catch( InterruptedException e )
                {
                }
            }
            s_DirectMonitorIntentClass = null;
        }
        if( s_DirectBroadcastReceiver != null )
        {
            s_DirectBroadcastReceiver.Finalize();
        }

        if( s_ServiceDeviceInfo != null )
        {
            s_ServiceDeviceInfo.Finalize();
        }

        if( s_GroupInfoListener != null )
        {
            s_GroupInfoListener.Finalize();
        }

        // The flag ensures unregisterReceiver runs only after a matching registerReceiver, since
        // unregistering a receiver that was never registered throws.
        if( s_IsCallDirectBroadcastReceiver && m_Context != null )
        {
            if( s_DirectBroadcastReceiver != null )
            {
                m_Context.unregisterReceiver( s_DirectBroadcastReceiver );
            }
            s_IsCallDirectBroadcastReceiver = false;
        }

        s_DnsServiceInfo = null;
        m_Context = null;
        s_WifiManager = null;
        m_WifiP2pManager = null;
        m_ActivityManager = null;

        // Binding to null restores the default network; this must happen before the manager
        // reference is dropped.
        if( m_ConnectivityManager != null )
        {
            if( Build.VERSION.SDK_INT >= MarshmallowApiLevel )
            {
                m_ConnectivityManager.bindProcessToNetwork( null );
            }
            else if( Build.VERSION.SDK_INT >= LollipopApiLevel )
            {
                ConnectivityManager.setProcessDefaultNetwork( null );
            }

            m_ConnectivityManager = null;
        }

        m_ConnectSsid = null;
        m_ConnectPassword = null;
    }

    /**
     * Fetches the entry at Index among the discovered entries for the session id and scene id
     * stored by AddServiceRequest; returns null when the receiver has none.
     */
    private synchronized byte[] GetApplicationData( int Index )
    {
        DirectServiceDeviceInfo deviceInfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo( m_LocalCommunicationId, m_SceneId, Index );

        if( deviceInfo == null )
        {
            return null;
        }
        return deviceInfo.applicationData;
    }

    private synchronized int GetApplicationDataBufferSize()
    {
        return MaxApplicationDataSize;
    }

    /**
     * Same lookup as GetApplicationData; returns 0 instead of a size when there is no entry.
     */
    private synchronized int GetApplicationDataSize( int Index )
    {
        DirectServiceDeviceInfo deviceInfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo( m_LocalCommunicationId, m_SceneId, Index );

        if( deviceInfo == null )
        {
            return 0;
        }
        return deviceInfo.applicationDataSize;
    }

    private synchronized byte[] GetBoard()
    {
        return DeviceBoard;
    }

    private synchronized byte[] GetBootLoader()
    {
        return DeviceBootloader;
    }

    private synchronized byte[] GetBrand()
    {
        return DeviceBrand;
    }

    /**
     * Copies the string's bytes, in the platform default charset, into a new 256-byte array and
     * ends them with a zero; "abc" gives 97, 98, 99, 0 followed by zeros. A string of 256 bytes or
     * more keeps only 255 of them, and byte 255 is forced to zero. It is static because the static
     * fields are built with it.
     */
    private static synchronized byte[] GetByte( String CharData )
    {
        byte[] data = CharData.getBytes();
        byte[] result = new byte[ MaxByteDataSize ];

        for( int l_ = 0; l_ < data.length; l_++ )
        {
            if( l_ >= MaxByteDataSize )
            {
                break;
            }
            result[ l_ ] = data[ l_ ];
        }
        if( data.length >= MaxByteDataSize )
        {
            result[ MaxByteDataSize - 1 ] = 0;
        }
        else
        {
            result[ data.length ] = 0;
        }
        return result;
    }

    /**
     * Participant count advertised by the entry at Index, or 0 when there is no entry.
     */
    private synchronized short GetCurrentParticipantNum( int Index )
    {
        DirectServiceDeviceInfo deviceInfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo( m_LocalCommunicationId, m_SceneId, Index );

        if( deviceInfo == null )
        {
            return 0;
        }
        return deviceInfo.currentParticipantNum;
    }

    private synchronized byte[] GetDevice()
    {
        return DeviceName;
    }

    private synchronized byte[] GetDisplay()
    {
        return DeviceDisplay;
    }

    private synchronized byte[] GetFingerPrint()
    {
        return DeviceFingerPrint;
    }

    private synchronized byte[] GetHardware()
    {
        return DeviceHardware;
    }

    private synchronized byte[] GetHost()
    {
        return DeviceHost;
    }

    private synchronized byte[] GetId()
    {
        return DeviceId;
    }

    private synchronized byte[] GetLocalDeviceAddress()
    {
        return s_DirectBroadcastReceiver.GetLocalDeviceAddress();
    }

    private synchronized byte[] GetManufacturer()
    {
        return DeviceManufacturer;
    }

    /**
     * Maximum entries advertised by the entry at Index, or 0 when there is no entry.
     */
    private synchronized short GetMaxParticipantNum( int Index )
    {
        DirectServiceDeviceInfo deviceInfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo( m_LocalCommunicationId, m_SceneId, Index );

        if( deviceInfo == null )
        {
            return 0;
        }
        return deviceInfo.maxEntry;
    }

    private synchronized byte[] GetModel()
    {
        return DeviceModel;
    }

    /**
     * Device address of the entry at Index, which SetConnectDeviceAddress can later take as the
     * connection target; null when there is no entry.
     */
    private synchronized byte[] GetNetworkDescription( int Index )
    {
        DirectServiceDeviceInfo deviceInfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo( m_LocalCommunicationId, m_SceneId, Index );

        if( deviceInfo == null )
        {
            return null;
        }
        return deviceInfo.deviceAddress;
    }

    /**
     * Number of discovered entries matching the session id and scene id stored by
     * AddServiceRequest.
     */
    private synchronized int GetNetworkDescriptionListSize()
    {
        return s_DirectBroadcastReceiver.GetServiceDeviceInfoArraySize( m_LocalCommunicationId, m_SceneId );
    }

    private synchronized byte[] GetProduct()
    {
        return DeviceProduct;
    }

    private synchronized byte[] GetTags()
    {
        return DeviceTags;
    }

    private synchronized byte[] GetTime()
    {
        return DeviceTime;
    }

    private synchronized byte[] GetType()
    {
        return DeviceType;
    }

    private synchronized byte[] GetUnknown()
    {
        return DeviceUnknown;
    }

    /**
     * Checks, in this order, that a Wi-Fi manager exists, Wi-Fi is enabled, P2P was reported
     * enabled, the receiver knows the local device address, and a P2P manager exists. The first
     * failing check decides the code; for example, Wi-Fi off yields WifiOff even when P2P is also
     * disabled.
     */
    private synchronized int GetUseWifiP2pResult()
    {
        int Result = ResultDescription_Success;
        if( s_WifiManager == null )
        {
            Result = ResultDescription_ErrorOccurred;
        }
        else if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            Result = ResultDescription_WifiOff;
        }
        else if( !s_IsWifiP2pEnabled )
        {
            Result = ResultDescription_TemporaryUnavailable;
        }
        else if( GetLocalDeviceAddress() == null )
        {
            Result = ResultDescription_TemporaryUnavailable;
        }
        else if( m_WifiP2pManager == null )
        {
            Result = ResultDescription_ErrorOccurred;
        }
        return Result;
    }

    private synchronized byte[] GetUser()
    {
        return DeviceUser;
    }

    private synchronized byte[] GetVersionCodename()
    {
        return DeviceVersionCodename;
    }

    private synchronized byte[] GetVersionIncremental()
    {
        return DeviceVersionIncremental;
    }

    private synchronized byte[] GetVersionRelease()
    {
        return DeviceVersionRelease;
    }

    private synchronized int GetVersionSdkInt()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Prepares all state for a session and must run before any other call. Managers are fetched
     * from the context every time, while the P2P channel, receiver, listeners, barrier and
     * reusable request objects are created on first use and kept in static fields. It then
     * registers the receiver once, makes sure the monitor and data sender services are running,
     * and resets the session values; if a service cannot be started, it stops early with
     * ErrorOccurred.
     */
    private synchronized int Initialize( Context context )
    {
        s_IsCallInitialize = true;

        m_Context = context;
        s_WifiManager = (WifiManager)m_Context.getSystemService( Context.WIFI_SERVICE );

        m_WifiP2pManager = (WifiP2pManager)m_Context.getSystemService( Context.WIFI_P2P_SERVICE );

        m_ActivityManager = (ActivityManager)m_Context.getSystemService( Context.ACTIVITY_SERVICE );

        m_ConnectivityManager = (ConnectivityManager)m_Context.getSystemService( Context.CONNECTIVITY_SERVICE );

        if( s_Channel == null && m_WifiP2pManager != null )
        {
            // The channel delivers its callbacks on the main looper; it is created only once and
            // shared by all later sessions.
            s_Channel = m_WifiP2pManager.initialize( m_Context, m_Context.getMainLooper(), null );
        }

        if( s_DirectBroadcastReceiver == null )
        {
            if( m_WifiP2pManager != null )
            {
                if( s_Channel != null )
                {
                    // The receiver is built only when both a P2P manager and a channel exist;
                    // without them it stays null.
                    s_DirectBroadcastReceiver = new DirectBroadcastReceiver( m_WifiP2pManager, s_Channel );
                }
            }
        }

        if( s_DirectBroadcastReceiver != null )
        {
            s_DirectBroadcastReceiver.Initialize();
        }

        if( s_DirectActionListener == null )
        {
            s_DirectActionListener = new DirectActionListener();
        }

        m_ConnectSsid = null;
        m_ConnectPassword = null;
        // Allocated once and cleared each session, so no address chosen in an earlier session
        // carries over.
        if( s_ConnectDeviceAddress == null )
        {
            s_ConnectDeviceAddress = new byte[ MaxDeviceAAddressSize ];
        }
        if( s_ConnectDeviceAddress != null )
        {
            Arrays.fill( s_ConnectDeviceAddress, (byte)0 );
        }

        if( s_CyclicBarrier == null )
        {
            // Two parties: the wrapper calling WaitAsyncProcessing and the completion calling
            // AsyncProcessCountDown.
            s_CyclicBarrier = new CyclicBarrier( 2, null );
        }

        if( s_WifiConfig == null )
        {
            s_WifiConfig = new WifiConfiguration();
        }

        if( s_DnsServiceRequest == null )
        {
            s_DnsServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        }

        if( s_DnsDeviceInfo == null )
        {
            s_DnsDeviceInfo = new HashMap<String, String>();
        }

        // No service is advertised at the start of a session, so RemoveLocalService has nothing to
        // remove until AddLocalService runs.
        s_DnsServiceInfo = null;

        if( s_ServiceDeviceInfo == null )
        {
            s_ServiceDeviceInfo = new DirectServiceDeviceInfo();
        }
        if( s_ServiceDeviceInfo != null )
        {
            s_ServiceDeviceInfo.Initialize();
        }

        if( s_GroupInfoListener == null )
        {
            s_GroupInfoListener = new DirectGroupInfoListener();
        }

        if( s_GroupInfoListener != null )
        {
            s_GroupInfoListener.Initialize();
        }

        // P2P state, peer, connection and this-device changes, plus battery changes, go to the
        // shared receiver; the flag stops a second Initialize from registering it twice.
        if( !s_IsCallDirectBroadcastReceiver )
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION );
            intentFilter.addAction( WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION );
            intentFilter.addAction( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION );
            intentFilter.addAction( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION );
            intentFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
            if( m_Context != null )
            {
                m_Context.registerReceiver( s_DirectBroadcastReceiver, intentFilter );
                s_IsCallDirectBroadcastReceiver = true;
            }
        }

        if( s_DirectMonitorIntentClass == null )
        {
            s_DirectMonitorIntentClass = new Intent( m_Context, DirectMonitor.class );
        }
        // The package name plus ":DirectMonitor" names the process that IsExistProcess looks for,
        // here and in Finalize.
        if( s_DirectMonitorProcessName == null )
        {
            StringBuilder processName = new StringBuilder();
            processName = processName.append( s_DirectMonitorIntentClass.getComponent().getPackageName() )
                                     .append( ":DirectMonitor" );
            s_DirectMonitorProcessName = new String( processName );
        }

        // From API 26 the service is started with startForegroundService. A null ComponentName
        // means the service could not be found, and the session fails with ErrorOccurred.
        if( !IsExistProcess( m_ActivityManager, s_DirectMonitorProcessName ) )
        {
            if( Build.VERSION.SDK_INT < OreoApiLevel )
            {
                if( m_Context.startService( s_DirectMonitorIntentClass ) == null )
                {
                    return ResultDescription_ErrorOccurred;
                }
            }
            else
            {
                if( m_Context.startForegroundService( s_DirectMonitorIntentClass ) == null )
                {
                    return ResultDescription_ErrorOccurred;
                }
            }
        }

        if( s_DirectMonitoringDataSenderIntentClass == null )
        {
            s_DirectMonitoringDataSenderIntentClass = new Intent( m_Context, DirectMonitoringDataSender.class );
        }

        // Same check and start for the data sender service, which runs in its own process named
        // after the package plus ":DirectMonitoringDataSender".
        String DirectMonitoringDataSenderProcessName = s_DirectMonitoringDataSenderIntentClass.getComponent().getPackageName() + ":DirectMonitoringDataSender";
        if( !IsExistProcess( m_ActivityManager, DirectMonitoringDataSenderProcessName ) )
        {
            if( Build.VERSION.SDK_INT < OreoApiLevel )
            {
                if( m_Context.startService( s_DirectMonitoringDataSenderIntentClass ) == null )
                {
                    return ResultDescription_ErrorOccurred;
                }
            }
            else
            {
                if( m_Context.startForegroundService( s_DirectMonitoringDataSenderIntentClass ) == null )
                {
                    return ResultDescription_ErrorOccurred;
                }
            }
        }

        if( s_DirectMonitoringDataSenderIntentAction == null )
        {
            s_DirectMonitoringDataSenderIntentAction = new Intent( DirectMonitoringDataSender.Action );
        }

        // Clears the previous session's filter, channel and async outcome.
        m_LocalCommunicationId = 0;
        m_SceneId = 0;
        m_ChangeChannel = 0;
        s_AsyncResult = ResultDescription_Success;
        s_IsAsyncSuccess = false;
        return ResultDescription_Success;
    }

    /**
     * True only when the active network is connected, the supplicant state is COMPLETED and the
     * network is Wi-Fi, whatever its SSID.
     */
    private synchronized boolean IsConnectedWifiAP()
    {
        if( s_WifiManager == null )
        {
            return false;
        }
        if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            return false;
        }

        NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();

        String ssid = s_WifiManager.getConnectionInfo().getSSID();
        ssid = ssid.replace( "\"", "" );

        SupplicantState supState = s_WifiManager.getConnectionInfo().getSupplicantState();

        return networkInfo != null &&
               networkInfo.getState() == NetworkInfo.State.CONNECTED &&
               supState == SupplicantState.COMPLETED &&
               networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Like IsConnectedWifiAP, but instead of the network type it requires the current SSID, quotes
     * removed, to equal m_ConnectSsid. That field must be set beforehand, since equals is called
     * on it.
     */
    private synchronized boolean IsConnectedWifiDirectAP()
    {
        if( s_WifiManager == null )
        {
            return false;
        }
        if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            return false;
        }

        NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();

        String ssid = s_WifiManager.getConnectionInfo().getSSID();
        ssid = ssid.replace( "\"", "" );

        SupplicantState supState = s_WifiManager.getConnectionInfo().getSupplicantState();

        return networkInfo != null &&
               networkInfo.getState() == NetworkInfo.State.CONNECTED &&
               supState == SupplicantState.COMPLETED &&
               m_ConnectSsid.equals( ssid );
    }

    /**
     * Asks for the current P2P group through the group-info listener rather than the action
     * listener, so Startup and Cleanup are not involved. When a group exists, its network name and
     * passphrase become m_ConnectSsid and m_ConnectPassword, which AddLocalService then
     * advertises. A failed wait or a missing group yields false.
     */
    private synchronized boolean IsExistGroup()
    {
        if( GetUseWifiP2pResult() != ResultDescription_Success )
        {
            return false;
        }

        StartAsyncProcessing();

        m_WifiP2pManager.requestGroupInfo( s_Channel, s_GroupInfoListener );

        int Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            s_IsAsyncSuccess = false;
        }
        if( Result == ResultDescription_Success )
        {
            WifiP2pGroup group = s_GroupInfoListener.GetGroup();
            if( group != null )
            {
                s_IsAsyncSuccess = true;
                m_ConnectSsid = group.getNetworkName();
                m_ConnectPassword = group.getPassphrase();
            }
            else
            {
                s_IsAsyncSuccess = false;
            }
        }
        return s_IsAsyncSuccess;
    }

    /**
     * Like IsExistGroup, but true only when the existing group's name and passphrase equal the
     * stored ones. An exception, such as one from a stored value being null, counts as false.
     */
    private synchronized boolean IsExistHostGroup()
    {
        if( GetUseWifiP2pResult() != ResultDescription_Success )
        {
            return false;
        }

        StartAsyncProcessing();

        m_WifiP2pManager.requestGroupInfo( s_Channel, s_GroupInfoListener );

        int Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            s_IsAsyncSuccess = false;
        }
        if( Result == ResultDescription_Success )
        {
            WifiP2pGroup group = s_GroupInfoListener.GetGroup();
            try
            {
                if( group != null )
                {
                    if( !m_ConnectSsid.equals( group.getNetworkName() ) ||
                        !m_ConnectPassword.equals( group.getPassphrase() ) )
                    {
                        s_IsAsyncSuccess = false;
                    }
                    else
                    {
                        s_IsAsyncSuccess = true;
                    }
                }
                else
                {
                    s_IsAsyncSuccess = false;
                }
            }
            catch( Exception ex )
            {
                s_IsAsyncSuccess = false;
            }
        }
        return s_IsAsyncSuccess;
    }

    /**
     * True when a process with exactly this name is listed with an importance other than
     * IMPORTANCE_CACHED, so a cached, idle process counts as gone. The scan ends after 1 s, and
     * any exception, including one from a null process list, gives false.
     */
    public static synchronized boolean IsExistProcess( ActivityManager activityManager, String processName )
    {
        try
        {
            long TimeOut = System.currentTimeMillis();

            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            for( ActivityManager.RunningAppProcessInfo info : procList )
            {
                if( Build.VERSION.SDK_INT < OreoApiLevel )
                {
                    if( info.processName.equals( processName ) )
                    {
                        if( info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED )
                        {
                            return true;
                        }
                    }
                }
                else
                {
                    if( info.processName.equals( processName ) )
                    {
                        if( info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED )
                        {
                            return true;
                        }
                    }
                }
				
                if( ( TimeOut + IsExistProcessTimeOut ) < System.currentTimeMillis() )
                {
                    break;
                }
            }
        }
        catch( Exception Ex )
        {
        }
        return false;
    }

    private synchronized boolean IsUpNetworkInterfaceOfHostAP()
    {
        try
        {
            for( Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();)
            {
                NetworkInterface netI = enNetI.nextElement();

                int NetworkInterfaceCount = netI.getInterfaceAddresses().size();
                for( int Counter = 0; Counter < NetworkInterfaceCount; Counter++ )
                {
                    if( netI.getInterfaceAddresses().get( Counter ).getAddress().toString().equals( "/192.168.49.1" ) )
                    {
                        if( netI.isUp() )
                        {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        catch( SocketException e )
        {
        }
        return false;
    }

    private synchronized boolean IsWifiEnabled()
    {
        if( s_WifiManager == null )
        {
            return false;
        }
        return s_WifiManager.isWifiEnabled();
    }

    private static synchronized void PrintAsyncProcessingErrorReason( int Reason )
    {
        switch( Reason )
        {
            case ResultDescription_Success:
                break;
            case ResultDescription_TemporaryUnavailable:
                break;
            case ResultDescription_WifiOff:
                break;
            case ResultDescription_Unsupported:
                break;
            case ResultDescription_WifiDirectBusyError:
                break;
            case ResultDescription_NoServiceRequests:
                break;
            case ResultDescription_TimeOut:
                break;
            default:
                break;
        }
    }

    private synchronized void PrintChannel()
    {
        if( s_WifiManager == null )
        {
            return;
        }
        try
        {
            if( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
            {
                return;
            }

            List<ScanResult> Results = s_WifiManager.getScanResults();
            int TemporaryChannel = 0;
            for( ScanResult result : Results )
            {
                String ssid = result.SSID.replace( "\"", "" );
                TemporaryChannel = ( result.frequency - 2412 ) / 5;
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Saves the SSID and passphrase recorded by SetConnectSsidAndPassword or IsExistGroup as a
     * Wi-Fi network; AddNetwork refuses names without the "DIRECT-" prefix.
     */
    private synchronized boolean RegisterWifiDirectAP()
    {
        return AddNetwork( m_ConnectSsid, m_ConnectPassword );
    }

    /**
     * Dissolves the current P2P group, using the standard handshake.
     */
    private synchronized int RemoveGroup()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        if( !s_DirectActionListener.Startup( "RemoveGroup" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.removeGroup( s_Channel, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Removes the service advertised by the last AddLocalService. When none is recorded it returns
     * Success at once, without issuing a request.
     */
    private synchronized int RemoveLocalService()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }
        if( s_DnsServiceInfo == null )
        {
            return ResultDescription_Success;
        }

        if( !s_DirectActionListener.Startup( "RemoveLocalService" ) )
        {
            return ResultDescription_TemporaryUnavailable;
        }
        StartAsyncProcessing();

        m_WifiP2pManager.removeLocalService( s_Channel, s_DnsServiceInfo, s_DirectActionListener );

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    private synchronized void ResetServiceDeviceInfoList()
    {
        s_DirectBroadcastReceiver.ResetServiceDeviceInfoArray();
    }

    /**
     * Disconnects, then turns Wi-Fi off and on again, waiting up to 20 s for each state; a step
     * that times out does not stop the next one.
     */
    private synchronized void ResetWifi()
    {
        if( s_WifiManager == null )
        {
            return;
        }

        s_WifiManager.disconnect();

        s_WifiManager.setWifiEnabled( false );
        long TimeOut = System.currentTimeMillis();
        while( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED )
        {
            if( ( TimeOut + WaitChangeWiFiStateTimeOut ) < System.currentTimeMillis() )
            {
                break;
            }

            try
            {
                Thread.sleep( WaitChangeWiFiStateTime );
            }
            catch( InterruptedException ex )
            {
            }
        }

        s_WifiManager.setWifiEnabled( true );
        TimeOut = System.currentTimeMillis();
        while( s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
        {
            if( ( TimeOut + WaitChangeWiFiStateTimeOut ) < System.currentTimeMillis() )
            {
                break;
            }

            try
            {
                Thread.sleep( WaitChangeWiFiStateTime );
            }
            catch( InterruptedException ex )
            {
            }
        }
    }

    /**
     * Translates a completion code into a result code and stores it for the waiting wrapper. For
     * the wrapper to return this value, it must be stored before AsyncProcessCountDown releases
     * the barrier.
     */
    public static synchronized void SetAsyncResult( int Result )
    {
        switch( Result )
        {
            // -1 reports success; unknown codes leave the previous result untouched
            case -1:
                s_AsyncResult = ResultDescription_Success;
                break;
            // Each WifiP2pManager failure reason maps to its matching result code.
            case WifiP2pManager.ERROR:
                s_AsyncResult = ResultDescription_ErrorOccurred;
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                s_AsyncResult = ResultDescription_Unsupported;
                break;
            case WifiP2pManager.BUSY:
                s_AsyncResult = ResultDescription_WifiDirectBusyError;
                break;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                s_AsyncResult = ResultDescription_NoServiceRequests;
                break;
            default:
                break;
        }
        PrintAsyncProcessingErrorReason( s_AsyncResult );
    }

    /**
     * Sets the P2P listen channel to 0 and the operating channel to m_ChangeChannel through the
     * reflected setWifiP2pChannels, using the usual listener and barrier handshake.
     */
    private synchronized int SetChannel()
    {
        int Result = GetUseWifiP2pResult();
        if( Result != ResultDescription_Success )
        {
            return Result;
        }

        try
        {
            final Method setWifiP2pChannels = m_WifiP2pManager.getClass().getMethod(
                             "setWifiP2pChannels", WifiP2pManager.Channel.class, int.class, int.class, WifiP2pManager.ActionListener.class );

            if( !s_DirectActionListener.Startup( "setWifiP2pChannels" ) )
            {
                return ResultDescription_TemporaryUnavailable;
            }

            StartAsyncProcessing();

            setWifiP2pChannels.invoke( m_WifiP2pManager, s_Channel, 0, m_ChangeChannel, s_DirectActionListener );
        }
        catch( Exception e )
        {
            // If the method cannot be found or invoked, the code is set here and this thread
            // counts down alone. With no second party the barrier breaks, at once or after its
            // one-second timeout, so the wait below fails with BrokenBarrierException and the call
            // returns ErrorOccurred.
            s_AsyncResult = ResultDescription_ErrorOccurred;
            AsyncProcessCountDown();
        }

        Result = WaitAsyncProcessing();
        if( Result != ResultDescription_Success )
        {
            if( Result == ResultDescription_TimeOut )
            {
                s_DirectActionListener.Cleanup();
            }

            s_AsyncResult = Result;
        }
        return s_AsyncResult;
    }

    /**
     * Copies exactly 18 bytes, so the argument must be at least that long; a null argument leaves
     * the stored address unchanged.
     */
    private synchronized void SetConnectDeviceAddress( byte[] ConnectDeviceAddress )
    {
        if( ConnectDeviceAddress == null )
        {
            return;
        }

        for( int l_ = 0; l_ < MaxDeviceAAddressSize; l_++ )
        {
            s_ConnectDeviceAddress[ l_ ] = ConnectDeviceAddress[ l_ ];
        }
    }

    /**
     * Finds the first valid discovered entry whose device address equals the stored 18-byte
     * address in both length and content, and takes its SSID and passphrase as the connection
     * target. Returns false when nothing matches, when no receiver exists, or when the scan
     * throws, for example on a null entry.
     */
    private synchronized boolean SetConnectSsidAndPassword()
    {
        boolean Result = false;

        if( s_DirectBroadcastReceiver == null )
        {
            return false;
        }
        DirectServiceDeviceInfo[] ServiceDeviceInfoArray = s_DirectBroadcastReceiver.GetServiceDeviceInfoArray();

        try
        {
            for( int l_ = 0; l_ < DirectBroadcastReceiver.MaxServiceDeviceInfoArraySize; l_++ )
            {
                if( !ServiceDeviceInfoArray[ l_ ].isValid )
                {
                    continue;
                }
                if( s_ConnectDeviceAddress == null )
                {
                    return false;
                }
                if( Arrays.equals( ServiceDeviceInfoArray[ l_ ].deviceAddress, s_ConnectDeviceAddress ) )
                {
                    m_ConnectSsid = ServiceDeviceInfoArray[ l_ ].ssid;
                    m_ConnectPassword = ServiceDeviceInfoArray[ l_ ].password;
                    Result = true;
                    break;
                }
            }
        }
        catch( Exception ex )
        {
        }
        return Result;
    }

    /**
     * Forwards monitoring data to the data sender as a broadcast carrying the MonitoringData and
     * MonitoringDataSize extras, but only when Mtu equals
     * DirectMonitoringDataSender.MaxPacketSize; any other Mtu drops the data silently.
     */
    private synchronized void SetMonitoringData( byte[] MonitoringData, int MonitoringDataSize, int Mtu )
    {
        if( Mtu != DirectMonitoringDataSender.MaxPacketSize )
        {
            return;
        }

        s_DirectMonitoringDataSenderIntentAction.putExtra( "MonitoringData", MonitoringData );
        s_DirectMonitoringDataSenderIntentAction.putExtra( "MonitoringDataSize", MonitoringDataSize );
        m_Context.sendBroadcast( s_DirectMonitoringDataSenderIntentAction );
    }

    /**
     * Stores the P2P availability flag that GetUseWifiP2pResult reads; the field is static, so all
     * instances share the value.
     */
    public static synchronized void SetWifiP2pEnabled( boolean Enabled )
    {
        s_IsWifiP2pEnabled = Enabled;
    }

    /**
     * Spins without sleeping until no thread is parked at the barrier (for example, a late
     * AsyncProcessCountDown still within its one-second wait), then resets it. Resetting starts a
     * fresh generation, which repairs a barrier broken by an earlier timeout; resetting while a
     * party still waited would throw BrokenBarrierException in that party.
     */
    private synchronized void StartAsyncProcessing()
    {
        while( true )
        {
            if( s_CyclicBarrier.getNumberWaiting() == 0 )
            {
                break;
            }
        }
        s_CyclicBarrier.reset();
    }

    /**
     * Undoes BindWifiDirectAp by binding the process to no network, which restores default
     * routing; it does nothing without a connectivity manager.
     */
    private synchronized void UnbindWifiDirectAp()
    {
        if( m_ConnectivityManager != null )
        {
            if( Build.VERSION.SDK_INT >= MarshmallowApiLevel )
            {
                m_ConnectivityManager.bindProcessToNetwork( null );
            }
            else if( Build.VERSION.SDK_INT >= LollipopApiLevel )
            {
                ConnectivityManager.setProcessDefaultNetwork( null );
            }
        }
    }

    /**
     * Removes every saved network whose SSID starts with "DIRECT-", not only the current target,
     * then saves the configuration. Null entries are skipped, and any exception ends the work
     * silently.
     */
    private synchronized void UnregisterWifiDirectAP()
    {
        if( s_WifiManager == null )
        {
            return;
        }
        try
        {
            List<WifiConfiguration> configs = s_WifiManager.getConfiguredNetworks();
            for( WifiConfiguration config : configs )
            {
                if( config == null )
                {
                    continue;
                }
                String ssid = config.SSID.replace( "\"", "" );
                if( ssid.startsWith( "DIRECT-" ) )
                {
                    s_WifiManager.removeNetwork( config.networkId );
                }
            }
            s_WifiManager.saveConfiguration();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Changes only the cached advertisement values; nothing is sent until AddLocalService rebuilds
     * the record from them. A null array keeps the old data and size, and a participant count of
     * zero or less keeps the old count.
     */
    private synchronized void UpdateLocalServices( byte[] applicationData, int applicationDataSize, short currentParticipantNum )
    {
        if( applicationData != null )
        {
            s_ServiceDeviceInfo.applicationDataSize = applicationDataSize;
            s_ServiceDeviceInfo.applicationData = applicationData;
        }
        if( currentParticipantNum > 0 )
        {
            s_ServiceDeviceInfo.currentParticipantNum = currentParticipantNum;
        }
    }

    /**
     * Parks the calling wrapper at the barrier for up to one second, and success only means
     * AsyncProcessCountDown arrived in time. A timeout gives TimeOut and leaves the barrier broken
     * until StartAsyncProcessing resets it; interruption or an already broken barrier gives
     * ErrorOccurred.
     */
    private synchronized int WaitAsyncProcessing()
    {
        int Result = ResultDescription_TimeOut;
        try
        {
            s_CyclicBarrier.await( CyclicBarrierAwaitTimeout, TimeUnit.MILLISECONDS );

            Result = ResultDescription_Success;
        }
        catch( TimeoutException e )
        {
            Result = ResultDescription_TimeOut;
        }
        catch( InterruptedException e )
        {
            Result = ResultDescription_ErrorOccurred;
        }
        catch( BrokenBarrierException e )
        {
            Result = ResultDescription_ErrorOccurred;
        }
        return Result;
    }

 
}
