/*
 * Runs a Nintendo Account sign-in screen by picking one auth handler in onCreate, based on the
 * request code in the launching intent's extras, and forwarding every later lifecycle callback,
 * new intent and activity result to it; those callbacks rely on onCreate having assigned the
 * handler.
 */
package com.jaldavan.npf.sdk.internal.app;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.core.AppInitializer;
import com.jaldavan.npf.sdk.core.AuthHandler;
import com.jaldavan.npf.sdk.core.NativeAuthHandler;
import com.jaldavan.npf.sdk.core.WebAuthHandler;

public class NintendoAccountActivity extends Activity {

    private AuthHandler authHandler;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        this.authHandler.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BaseBundle extras = this.getIntent().getExtras();
        // Stays 0 when the intent has no extras, the same default getInt gives for a missing key.
        int requestCode = 0;
        if (extras != null) {
            requestCode = extras.getInt(NPFSDK.EXTRA_REQUEST_CODE);
        }

        if (this.authHandler == null) {
            // Application-wide initialization runs before either handler is constructed.
            AppInitializer.Companion.init(this.getApplication());

            // request code 343 selects the native flow, anything else the web flow
            if (requestCode != NativeAuthHandler.REQUEST_CODE) {
                this.authHandler = new WebAuthHandler(this);
            } else {
                this.authHandler = new NativeAuthHandler(this);
            }
        }
        // On recreation, savedInstanceState carries what saveState wrote in onSaveInstanceState.
        this.authHandler.create(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The handler is torn down before the superclass finishes destroying the activity.
        this.authHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        this.authHandler.handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.authHandler.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.authHandler.saveState(outState);
    }

}
