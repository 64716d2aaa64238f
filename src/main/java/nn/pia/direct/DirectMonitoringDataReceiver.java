/*
 * Passes the monitoring bytes carried by a broadcast intent on to the sender class.
 */
package nn.pia.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// DirectFacade.SetMonitoringData が送るモニタリングデータを DirectMonitoringDataSender に渡す
public class DirectMonitoringDataReceiver extends BroadcastReceiver
{
    private static final String Tag = "DirectMonitoringDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing size extra reads as 0 and a missing byte array as null, and both are passed on
        // unchanged.
        DirectMonitoringDataSender.SetMonitoringData( intent.getByteArrayExtra( "MonitoringData" ), intent.getIntExtra( "MonitoringDataSize", 0 ) );
    }
}
