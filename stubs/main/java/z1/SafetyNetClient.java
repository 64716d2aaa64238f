// Stand-in for the SafetyNet attestation client (the service is not rebuilt here). attest answers
// on the main thread with a JWS built from the nonce and the app's package; it is unsigned
// ("alg":"none"), as the stand-in can't vouch for a device. An empty nonce or apiKey fails.
package z1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetClient {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResult> attest(final byte[] nonce, final String apiKey) {
        final TaskCompletionSource<SafetyNetApi.AttestationResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nonce == null || nonce.length == 0 || apiKey == null || apiKey.isEmpty()) {
                source.setException(new IllegalArgumentException("nonce and apiKey must not be empty"));
                return;
            }
            try {
                JSONObject payload = new JSONObject()
                        .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                        .put("timestampMs", System.currentTimeMillis())
                        .put("apkPackageName", context.getPackageName());
                String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), FLAGS);
                String body = Base64.encodeToString(payload.toString().getBytes(), FLAGS);
                source.setResult(new SafetyNetApi.AttestationResult(header + "." + body + "."));
            } catch (JSONException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
