/*
 * Holds the outcome of one asynchronous SafetyNet attestation for callers to poll. Play services
 * calls onSuccess or onFailure, each of which sets the done flag, so callers check isDone and
 * isSuccess before reading the JWS string.
 */
package com.pelrara.dena.snslinkageunityplugin;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class AttestCall
    implements OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener {

    private byte[] nonce;
    private SafetyNetApi.AttestationResponse result;
    private volatile boolean _isDone;

    private void setResult(SafetyNetApi.AttestationResponse result) {
        this.result = result;
    }

    public String getJwsResult() {
        return this.isSuccess() ? this.result.getJwsResult() : null;
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public boolean isDone() {
        return this._isDone;
    }

    public boolean isSuccess() {
        return this.isDone() && this.result != null;

    }

    public void onFailure(Exception e) {
        this._isDone = true;
    }

    /**
     * The response is stored before the volatile flag is written, so a thread that sees done also
     * sees the response.
     */
    public void onSuccess(SafetyNetApi.AttestationResponse result) {
        this.setResult(result);
        this._isDone = true;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

}
