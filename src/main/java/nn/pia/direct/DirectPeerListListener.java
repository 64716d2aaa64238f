/*
 * Keeps the most recent peer list that the Wi-Fi P2P framework reports.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

// 周囲の端末一覧の通知を受け、最新の一覧を保持する
public class DirectPeerListListener implements WifiP2pManager.PeerListListener
{
    private static final String Tag = "DirectPeerListListener";

    /**
     * Stays null until the first report, and each report replaces it whole.
     */
    private WifiP2pDeviceList m_PeerList = null;

    @Override
    public synchronized void onPeersAvailable(WifiP2pDeviceList peers)
    {
        m_PeerList = peers;
    }
}
