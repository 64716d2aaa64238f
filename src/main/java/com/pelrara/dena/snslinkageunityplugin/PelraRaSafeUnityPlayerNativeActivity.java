/*
 * Unity activity that starts SafetyNet attestation on request and keeps the newest launching
 * intent as its own.
 */
package com.pelrara.dena.snslinkageunityplugin;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.UnityPlayerBaseActivity;

public class PelraRaSafeUnityPlayerNativeActivity extends UnityPlayerBaseActivity {
    private GoogleApiClient mGoogleApiClient;

    public PelraRaSafeUnityPlayerNativeActivity() {
    }

    /**
     * Returns at once, before attestation finishes; the task fills in the AttestCall later through
     * its listeners, so callers poll it.
     */
    public AttestCall attestSafetyNet(byte[] nonce, String apiKey) {
        AttestCall callback = new AttestCall();
        SafetyNet.getClient(this)
                .attest(nonce, apiKey)
                .addOnSuccessListener(callback)
                .addOnFailureListener(callback);
        return callback;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getIntent();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this launch instead of the
        // first one.
        this.setIntent(intent);
    }
}
