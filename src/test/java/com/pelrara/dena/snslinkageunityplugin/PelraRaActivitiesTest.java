/*
 * Checks two things about the two PelraRa player activities: that a new intent replaces the one
 * getIntent returns, and that attestSafetyNet on the safe variant returns an AttestCall that
 * finishes later, off the calling path.
 */
package com.pelrara.dena.snslinkageunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PelraRaActivitiesTest {
    @Test
    public void newIntentReplacesGetIntent() {
        // Both activity types go through the same check. setup takes each one through create,
        // start and resume before the new intent arrives.
        for (Class<? extends Activity> type : java.util.List.of(
                PelraRaUnityPlayerNativeActivity.class, PelraRaSafeUnityPlayerNativeActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Intent next = new Intent("next");
            controller.newIntent(next);
            // The very same Intent instance must come back. Android's Activity does not replace
            // the intent on its own, so each activity has to store the new intent itself.
            assertEquals(next, controller.get().getIntent());
        }
    }

    @Test
    public void attestSafetyNetIsPolledUntilDone() throws Exception {
        PelraRaSafeUnityPlayerNativeActivity activity =
                Robolectric.setupActivity(PelraRaSafeUnityPlayerNativeActivity.class);

        // The call is not yet done when attestSafetyNet returns, so its outcome has to be polled.
        AttestCall call = activity.attestSafetyNet("nonce-123".getBytes(), "key");
        assertFalse(call.isDone());
        // This host has no Google Play services, so the attestation ends in the failure listener.
        for (long end = System.currentTimeMillis() + 10000; !call.isDone() && System.currentTimeMillis() < end; ) {
            // Each round idles the main looper so that posted listener callbacks run, then sleeps
            // briefly so work on other threads can progress. The loop gives up after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(call.isDone());
        // A failed attestation is done but not successful, and it has no JWS result.
        assertFalse(call.isSuccess());
        assertNull(call.getJwsResult());
    }
}
