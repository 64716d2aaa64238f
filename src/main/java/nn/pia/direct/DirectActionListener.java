/*
 * Lets one asynchronous Wi-Fi Direct request run at a time. Startup claims this shared listener
 * and records the method name. The platform's onSuccess or onFailure callback then stores a result
 * code in DirectFacade, and Cleanup frees the listener and counts down DirectFacade's pending
 * asynchronous work.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pManager;

// WifiP2pManagerでの成功通知/失敗通知クラス
// Direct機能の全てが、成功か失敗かを返す為、応答を同期させる目的で共通クラスになっている
public class DirectActionListener implements WifiP2pManager.ActionListener
{
    private final String Tag = "DirectActionListener";

    /**
     * Names indexed by the reason codes WifiP2pManager passes to onFailure: 0 ERROR, 1
     * P2P_UNSUPPORTED, 2 BUSY.
     */
    private final String[] Error = {
            "ERROR",
            "P2P_UNSUPPORTED",
            "BUSY"
    };
    private String m_MethodName;
    private boolean m_IsInProgress;

    public DirectActionListener()
    {
        m_MethodName = null;
        m_IsInProgress = false;
    }

    public void Cleanup()
    {
        m_IsInProgress = false;

        // カウントダウン
        DirectFacade.AsyncProcessCountDown();
    }

    /**
     * While a request is pending this returns false and changes nothing, so a second Startup
     * before the callback is rejected.
     */
    public boolean Startup(String methodName)
    {
        if (m_IsInProgress) // 実行中なら開始させない事で、排他制御とする
        {
            // 失敗
            return false;
        }

        // 開始
        m_IsInProgress = true;
        m_MethodName = methodName;

        // 成功
        return true;
    }

    public void onFailure(int reason)
    {
        DirectFacade.SetAsyncResult(reason);

        Cleanup();
    }

    /**
     * -1 marks success, apart from the failure reasons, which are 0 to 2.
     */
    public void onSuccess()
    {
        // 成功
        DirectFacade.SetAsyncResult(-1);

        Cleanup();
    }
}
