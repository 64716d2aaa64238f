/*
 * Signs in through the account app. On first creation it starts the app for a result and passes
 * along the activity's own extras. A result that carries a session token code goes to exchange;
 * any other result counts as a cancel.
 */
package com.jaldavan.npf.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sign-in through the account app, which answers with a session token code.
 */
public class NativeAuthHandler extends AuthHandler {

    public static final int REQUEST_CODE = 343;

    public static final String ACTION_AUTHORIZE = "com.jaldavan.account.action.AUTHORIZE";
    public static final String EXTRA_SESSION_TOKEN_CODE = "session_token_code";

    public NativeAuthHandler(Activity activity) {
        super(activity);
    }

    /**
     * The intent the account app answers.
     */
    public static Intent createAccountAppIntent() {
        return new Intent(ACTION_AUTHORIZE);
    }

    @Override
    public void create(Bundle savedInstanceState) {
        // Skipped when the activity is recreated with saved state, so the account app is not
        // started again while its result is still pending.
        if (savedInstanceState == null) {
            activity.startActivityForResult(createAccountAppIntent().putExtras(activity.getIntent()), REQUEST_CODE);
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String code = data != null ? data.getStringExtra(EXTRA_SESSION_TOKEN_CODE) : null;
        if (resultCode == Activity.RESULT_OK && code != null) {
            exchange(code);
        } else {
            cancel();
        }
    }
}
