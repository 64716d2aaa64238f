// Stand-in for the SafetyNet attestation service (not rebuilt here); see SafetyNetClient.
package z1;

import android.app.Activity;

public final class SafetyNet {
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
