/*
 * Receives Wi-Fi Direct broadcasts and gathers the DNS-SD TXT records of nearby services into a
 * fixed table of 32 DirectServiceDeviceInfo slots. The table, the listeners and the local device
 * address live in static fields, so they outlive any one receiver. Initialize must run first: it
 * creates the table, the address buffer and the peer listener, clears the filter and registers the
 * TXT listener with WifiP2pManager. SetFilterServiceInfo picks the local communication ID and
 * scene ID that a record must carry to be marked valid. The lookup methods count or index the
 * valid slots that match a given ID pair. onReceive forwards the P2P on/off state to DirectFacade,
 * requests peer lists and records this device's MAC address text.
 */
package nn.pia.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.os.BatteryManager;

import java.util.Arrays;
import java.util.Map;

public class DirectBroadcastReceiver extends BroadcastReceiver
{
    private static final String Tag = "DirectBroadcastReceiver";

    /**
     * The table size is fixed, so a TXT record that arrives while all 32 slots are valid is
     * dropped.
     */
    public static final int MaxServiceDeviceInfoArraySize = 32;

    /**
     * Shared by every instance and by the static TXT listener; it is null until Initialize runs,
     * and the lookup methods assume that Initialize has filled every slot.
     */
    private static DirectServiceDeviceInfo[] s_ServiceDeviceInfoArray = null;

    /**
     * Holds the MAC address text of this device as bytes. The companion flag stays false until a
     * THIS_DEVICE_CHANGED broadcast supplies a non-empty address, so the zeroed 18-byte buffer
     * from Initialize is never handed out.
     */
    private static byte[] s_LocalDeviceAddress = null;
    private static boolean s_IsSetLocalAddress = false;

    private WifiP2pManager m_Manager = null;
    private Channel m_Channel = null;
    /**
     * Static, yet the constructor, Initialize and SetFilterServiceInfo of any instance overwrite
     * it, and the shared TXT listener reads it. Creating a new receiver therefore resets the
     * filter to 0.
     */
    private static long m_FilterLocalCommunicationId = 0;
    private static short m_FilterSceneId = 0;

    // 静的フィールドに保持しておく事でGCによる解放を無効化している
    private static DirectPeerListListener s_DirectPeerListListener = null;
    private static DnsSdServiceResponseListener s_DnsServiceListener = null;
    private static DnsSdTxtRecordListener s_DnsRecordListener = null;

    public DirectBroadcastReceiver(WifiP2pManager manager, Channel channel)
    {
        m_Manager = manager;
        m_Channel = channel;

        m_FilterLocalCommunicationId = 0;
        m_FilterSceneId = 0;
    }

    /**
     * Returns the first slot whose isValid is false, or -1 when all 32 slots are valid.
     */
    private synchronized int GetEmptyServiceDeviceInfoArrayIndex()
    {
        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i].isValid == false)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts the valid slots regardless of their IDs.
     */
    private synchronized int GetValidServiceDeviceInfoArrayCount()
    {
        int cnt = 0;

        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i].isValid == true)
            {
                ++cnt;
            }
        }

        return cnt;
    }

    /**
     * Parses size decimal strings with Byte.parseByte into byteBuf, starting at startIndex. For
     * example, strings "12" and "-3" with startIndex 25 fill byteBuf[25] and byteBuf[26]. A value
     * outside -128..127, or one that is not a number, throws NumberFormatException; the TXT
     * listener catches it and leaves the slot invalid.
     */
    private synchronized void SetByteToString(byte[] byteBuf, int startIndex, String[] stringBuf, int size)
    {
        for (int i = 0; i < size; ++i)
        {
            byteBuf[i + startIndex] = Byte.parseByte(stringBuf[i]);
        }
    }

    /**
     * Creates the two DNS-SD listeners only once and registers them on the channel on every call.
     * The service listener ignores its callbacks, so only TXT records fill the table.
     */
    private synchronized void SetResponseListener()
    {
        if (s_DnsServiceListener == null)
        {
            s_DnsServiceListener = new DnsSdServiceResponseListener() {
                @Override
                public void onDnsSdServiceAvailable(String fullDomain, String serviceType, WifiP2pDevice device)
                {
                    // 何もやる事なし
                }
            };
        }

        if (s_DnsRecordListener == null)
        {
            s_DnsRecordListener = new DnsSdTxtRecordListener() {
                @Override
                public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device)
                {
                    final byte[] deviceAddress = device.deviceAddress.getBytes();
                    if (deviceAddress.length != 17) // マックアドレスはハイフン区切りであり、その文字数は17
                    {
                        return;
                    }

                    // The free slot is filled in place and claimed only at the end, when isValid
                    // is set. Any early return below therefore leaves partial data in an invalid
                    // slot, which the next record overwrites.
                    final int emptyDeviceInfoIndex = GetEmptyServiceDeviceInfoArrayIndex();
                    if (emptyDeviceInfoIndex == -1) // サービスが見つかったデバイスを記録するエリアが満杯ならば、これ以上の情報は保持できない
                    {
                        return;
                    }

                    // 重複する情報を破棄
                    RemoveServiceDeviceInfo(Arrays.copyOf(deviceAddress, s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].deviceAddress.length));

                    // デバイスアドレスを記録
                    Arrays.fill(s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].deviceAddress, (byte)0);
                    // Before this, any valid slot with the same address is invalidated, comparing
                    // the 17 bytes zero-padded to the slot's address length, so a rediscovered
                    // device replaces its old entry instead of being listed twice. The free slot
                    // is then zeroed and the 17 address bytes are copied into it.
                    for (int i = 0; i < deviceAddress.length; ++i)
                    {
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].deviceAddress[i] = deviceAddress[i];
                    }

                    // ローカル通信IDが一致しなければ受け付けない
                    try
                    {
                        // A missing key yields null, and Long.parseLong then throws. That error
                        // and any other parse or index error fall to the catch below and leave the
                        // slot invalid.
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].localCommunicationId = Long.parseLong(record.get("a"));
                        if (m_FilterLocalCommunicationId != s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].localCommunicationId)
                        {
                            return;
                        }

                        // SceneIDが一致しなければ受け付けない
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].sceneId = Short.parseShort(record.get("b"));
                        if (m_FilterSceneId != s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].sceneId)
                        {
                            return;
                        }

                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].currentParticipantNum = Short.parseShort(record.get("c"));
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].maxEntry = Short.parseShort(record.get("d"));
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].ssid = record.get("e");
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].password = record.get("f");
                        // The size must lie in 0..applicationData.length. A size of 0 skips the
                        // chunk loop, and the slot becomes valid with no application data.
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize = Integer.parseInt(record.get("g"));
                        if ((s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize < 0)
                         || (s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize > s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationData.length))
                        {
                            return;
                        }

                        // アプリケーションデータをバイト配列に復元（25バイトずつ分割されている）
                        String[] applicationDataString = null;
                        // Chunks are stored under keys named by their start offset, and each holds
                        // comma-separated byte values. With a chunk size of 25 and a size of 60,
                        // the offsets 0 and 25 each copy 25 values. At i=50, index becomes 75,
                        // which exceeds 60, so only the first 10 values of key "50" are copied. A
                        // chunk with too few values throws into the catch.
                        int index = 0;
                        for (int i = 0; i < s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize; i = index)
                        {
                            index = i + DirectServiceDeviceInfo.DirectBeaconDataDivision;

                            if (index > s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize)
                            {
                                applicationDataString = record.get("" + i).split(",");

                                final int size = s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationDataSize - i;
                                SetByteToString(s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationData, i, applicationDataString, size);
                            }
                            else
                            {
                                applicationDataString = record.get("" + i).split(",");
                                SetByteToString(s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].applicationData, i, applicationDataString, DirectServiceDeviceInfo.DirectBeaconDataDivision);
                            }
                        }

                        // このDeviceInfoデータを正式に認定
                        s_ServiceDeviceInfoArray[emptyDeviceInfoIndex].isValid = true;
                    }
                    catch (Exception e)
                    {
                        // 何もしない
                    }
                }
            };
        }

        // Runs on each Initialize, registering the same static listener objects again on this
        // instance's channel.
        m_Manager.setDnsSdResponseListeners(m_Channel, s_DnsServiceListener, s_DnsRecordListener);
    }

    // 解放
    public synchronized void Finalize()
    {
        // Finalizes each slot but keeps the array and its slot objects. A later Initialize reuses
        // those objects and re-initializes them. The array itself must already exist.
        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i] != null)
            {
                s_ServiceDeviceInfoArray[i].Finalize();
            }
        }
    }

    /**
     * Returns null until a broadcast has recorded an address; after that it returns the static
     * array itself.
     */
    public synchronized byte[] GetLocalDeviceAddress()
    {
        if (s_LocalDeviceAddress == null)
        {
            return null;
        }
        else
        {
            if (s_IsSetLocalAddress == false)
            {
                return null;
            }
            else
            {       
                return s_LocalDeviceAddress;     
            }
        }            
    }

    /**
     * Returns the index-th valid slot, in table order, whose IDs equal the given pair, or null
     * when fewer slots match; index 0 is the first match. Together with
     * GetServiceDeviceInfoArraySize, this lets a caller walk the matches from 0 to size-1.
     */
    public synchronized DirectServiceDeviceInfo GetServiceDeviceInfo(long orderLocalCommunicationId, short orderSceneId, int index)
    {
        int count = 0;

        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i].isValid)
            {
                // 指定されたローカル通信ID、シーンID以外は無視する
                if ((s_ServiceDeviceInfoArray[i].localCommunicationId == orderLocalCommunicationId)
                 && (s_ServiceDeviceInfoArray[i].sceneId == orderSceneId))
                {
                    if (index == count)
                    {
                        return s_ServiceDeviceInfoArray[i];
                    }
                    ++count;
                }
            }
        }

        return null;
    }

    /**
     * Returns the live static table, invalid slots included.
     */
    public synchronized DirectServiceDeviceInfo[] GetServiceDeviceInfoArray()
    {
        return s_ServiceDeviceInfoArray;
    }

    public synchronized int GetServiceDeviceInfoArraySize(long orderLocalCommunicationId, short orderSceneId)
    {
        int count = 0;

        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i].isValid)
            {
                 // 指定されたローカル通信ID、シーンID以外は無視する
                if ((s_ServiceDeviceInfoArray[i].localCommunicationId == orderLocalCommunicationId)
                 && (s_ServiceDeviceInfoArray[i].sceneId == orderSceneId))
                {
                    ++count;
                }
            }
        }

        return count;
    }

    // 初期化
    public synchronized void Initialize()
    {
        // Static objects are created only when missing, so repeated calls reuse them, but each
        // slot's own Initialize runs on every call.
        if (s_DirectPeerListListener == null)
        {
            s_DirectPeerListListener = new DirectPeerListListener();
        }

        if (s_ServiceDeviceInfoArray == null)
        {
            s_ServiceDeviceInfoArray = new DirectServiceDeviceInfo[MaxServiceDeviceInfoArraySize];
        }
        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i] == null)
            {
                s_ServiceDeviceInfoArray[i] = new DirectServiceDeviceInfo();
            }
            s_ServiceDeviceInfoArray[i].Initialize();
        }

        // The buffer is allocated only once. After an address has been recorded, this neither
        // clears it nor resets the flag.
        if (s_LocalDeviceAddress == null)
        {
            s_LocalDeviceAddress = new byte[18];  // マックアドレスは17byteであるが、申し訳程度に1byte多め
            Arrays.fill(s_LocalDeviceAddress, (byte)0);
            s_IsSetLocalAddress = false;
        }

        m_FilterLocalCommunicationId = 0;
        m_FilterSceneId = 0;

        // リスナーを設定
        SetResponseListener();
    }

    /**
     * Invalidates each valid slot whose address array equals deviceAddress exactly, length
     * included, so callers must pass the slot's padded length.
     */
    public synchronized void RemoveServiceDeviceInfo(byte[] deviceAddress)
    {
        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            if (s_ServiceDeviceInfoArray[i].isValid)
            {
                if (Arrays.equals(s_ServiceDeviceInfoArray[i].deviceAddress, deviceAddress))
                {
                    s_ServiceDeviceInfoArray[i].isValid = false;
                }
            }
        }
    }

    /**
     * Marks every slot invalid without clearing its data; later TXT records overwrite the slots
     * one by one.
     */
    public synchronized void ResetServiceDeviceInfoArray()
    {
        for (int i = 0; i < MaxServiceDeviceInfoArraySize; ++i)
        {
            s_ServiceDeviceInfoArray[i].isValid = false;
        }
    }

    public synchronized void SetFilterServiceInfo(long localCommunicationId, short sceneId)
    {
        m_FilterLocalCommunicationId = localCommunicationId;
        m_FilterSceneId = sceneId;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        // A receiver built with a null manager ignores every broadcast.
        if (m_Manager == null)
        {
            return;
        }

        // ワイファイダイレクトのON/OFF状況が変化した
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
        {
            // Any state other than WIFI_P2P_STATE_ENABLED is reported as disabled, including the
            // -1 default used when the extra is missing.
            final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            {
                // アタッチ可能
                DirectFacade.SetWifiP2pEnabled(true);
            }
            else
            {
                // アタッチ不可能、再開可能
                DirectFacade.SetWifiP2pEnabled(false);
            }
        }
        // 周囲の端末状況が変化した
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
        {
            try
            {
                // The peer list arrives later in the static DirectPeerListListener; errors from
                // the request are swallowed.
                m_Manager.requestPeers(m_Channel, s_DirectPeerListListener);
            }
            catch (Exception e)
            {
                // 何もしない
            }
        }
        // ワイファイダイレクトの接続状況が変化した
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
        {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected())
            {
                // 接続
            }
            else
            {
                // 切断
            }
        }
        // 自身のデバイス情報が変化（状態）
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
        {
            try
            {
                // A missing extra makes device null. The resulting exception is swallowed, like
                // any other, and the previous address stays.
                final WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                // MACアドレスが入っている場合のみ記録
                if (device.deviceAddress.length() > 0)
                {
                    // Replaces the buffer, so its length becomes that of the address text rather
                    // than the 18 bytes from Initialize.
                    s_LocalDeviceAddress = device.deviceAddress.getBytes();
                    s_IsSetLocalAddress = true;
                }
            }
            catch (Exception e)
            {
                // 何もしない
            }
        }
        // バッテリー情報が変化
        else if (Intent.ACTION_BATTERY_CHANGED.equals(action))
        {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
    }
}
