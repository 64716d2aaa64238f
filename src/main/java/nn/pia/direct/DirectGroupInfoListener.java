/*
 * Keeps the latest WifiP2pGroup delivered to this GroupInfoListener and counts down DirectFacade's
 * pending work when it arrives, so a caller can wait for the countdown and then read GetGroup.
 * Initialize and Finalize clear the stored group.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public class DirectGroupInfoListener implements WifiP2pManager.GroupInfoListener
{
    private static final String Tag = "DirectGroupInfoListener";

    private WifiP2pGroup m_Group = null;

    public DirectGroupInfoListener()
    {
        m_Group = null;
    }

    public synchronized void Finalize()
    {
        m_Group = null;
    }

    public synchronized WifiP2pGroup GetGroup()
    {
        return m_Group;
    }

    public synchronized void Initialize()
    {
        m_Group = null;
    }

    /**
     * The group is stored as given; the platform may deliver null when no group exists.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group)
    {
        // グループ情報記録
        m_Group = group;

        // カウントダウン
        DirectFacade.AsyncProcessCountDown();
    }
}
