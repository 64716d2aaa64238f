/*
 * Signs in through the browser. create makes a random state and opens the server's authorize page
 * with it. The redirect comes back as an intent to handleIntent, which exchanges the session token
 * code only when the state matches. onResume tells a return without a redirect apart from the
 * resume that follows opening the browser. saveState and create carry state, resumed and
 * redirected across recreation of the activity.
 */
package com.jaldavan.npf.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

/**
 * Sign-in in the browser. The server's authorize page redirects to the app's redirect URI with a
 * session token code and the state, which comes back through onNewIntent.
 */
public class WebAuthHandler extends AuthHandler {

    public static final String AUTHORIZE_PATH = "/connect/authorize";

    private static final String STATE_KEY = "state";
    private static final String RESUMED_KEY = "resumed";
    private static final String REDIRECTED_KEY = "redirected";

    private String state;
    private boolean resumed;
    private boolean redirected;

    public WebAuthHandler(Activity activity) {
        super(activity);
    }

    /**
     * The URI the browser returns to; the manifest sends it to NintendoAccountActivity.
     */
    public static String getRedirectUri(Activity activity) {
        return "npf" + activity.getPackageName() + "://auth";
    }

    @Override
    public void create(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString(STATE_KEY) != null) {
            // recreated while the browser is open: keep waiting for its redirect
            state = savedInstanceState.getString(STATE_KEY);
            resumed = savedInstanceState.getBoolean(RESUMED_KEY);
            redirected = savedInstanceState.getBoolean(REDIRECTED_KEY);
            return;
        }
        // Sixteen random bytes, written as two lowercase hex digits each, give a 32-character
        // state. It must be set before createAuthorizeUri, which puts it in the query.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        state = hex.toString();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, createAuthorizeUri()));
    }

    @SuppressWarnings("unchecked")
    private Uri createAuthorizeUri() {
        Intent intent = activity.getIntent();
        List<String> scopes = intent.getStringArrayListExtra(NPFSDK.EXTRA_SCOPES);
        Map<String, String> extras = (Map<String, String>) intent.getSerializableExtra(NPFSDK.EXTRA_EXTRAS);

        // The host from ServerConfig, which may carry a port, becomes the authority unchanged. The
        // scopes are joined with spaces, and a null list gives an empty scope.
        Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority(ServerConfig.getServerHost())
                .path(AUTHORIZE_PATH)
                .appendQueryParameter("client_id", activity.getPackageName())
                .appendQueryParameter("redirect_uri", getRedirectUri(activity))
                .appendQueryParameter("scope", scopes != null ? TextUtils.join(" ", scopes) : "")
                .appendQueryParameter("state", state);
        // Each extra is appended after the fixed parameters; a key equal to a fixed name is added
        // a second time, not replaced.
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                builder.appendQueryParameter(extra.getKey(), extra.getValue());
            }
        }
        return builder.build();
    }

    @Override
    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // An intent with no data or with another URI is ignored, and the flow keeps waiting.
        if (uri == null || !uri.toString().startsWith(getRedirectUri(activity))) {
            return;
        }
        // Set before the state check, so a later onResume does not cancel whether the state
        // matches or not.
        redirected = true;
        if (state != null && state.equals(uri.getQueryParameter("state"))) {
            exchange(uri.getQueryParameter("session_token_code"));
        } else {
            complete(null, null, new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 400, "The state of the redirect does not match"));
        }
    }

    /**
     * The first resume comes as the browser opens; a later one without a redirect means the user
     * came back without signing in.
     */
    @Override
    public void onResume() {
        if (!resumed) {
            resumed = true;
        } else if (!redirected) {
            cancel();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Written on every save. create checks the saved state to decide whether to restore
        // instead of opening the browser again.
        outState.putString(STATE_KEY, state);
        outState.putBoolean(RESUMED_KEY, resumed);
        outState.putBoolean(REDIRECTED_KEY, redirected);
    }
}
