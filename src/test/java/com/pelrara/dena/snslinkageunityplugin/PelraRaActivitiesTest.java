package com.pelrara.dena.snslinkageunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PelraRaActivitiesTest {
    @Test
    public void newIntentReplacesGetIntent() {
        for (Class<? extends Activity> type : java.util.List.of(
                PelraRaUnityPlayerNativeActivity.class, PelraRaSafeUnityPlayerNativeActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Intent next = new Intent("next");
            controller.newIntent(next);
            assertEquals(next, controller.get().getIntent());
        }
    }

    @Test
    public void attestSafetyNetIsPolledUntilDone() throws Exception {
        PelraRaSafeUnityPlayerNativeActivity activity =
                Robolectric.setupActivity(PelraRaSafeUnityPlayerNativeActivity.class);
        byte[] nonce = "nonce-123".getBytes();

        AttestCall call = activity.attestSafetyNet(nonce, "key");
        assertFalse(call.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isSuccess());
        String payload = new String(Base64.decode(call.getJwsResult().split("\\.")[1], Base64.URL_SAFE));
        assertEquals(Base64.encodeToString(nonce, Base64.NO_WRAP), new JSONObject(payload).getString("nonce"));

        AttestCall refused = activity.attestSafetyNet(nonce, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isDone());
        assertFalse(refused.isSuccess());
        assertNull(refused.getJwsResult());
    }
}
