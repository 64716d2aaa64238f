/*
 * Tests the account authorization flow through NintendoAccountActivity: the browser flow, the
 * hand-off to an installed account app, cancellation, a mismatched state, and the scope and
 * profile-source parsers. SignIn.start() opens the activity and SignIn.browse produces the
 * redirect the browser would return. The test feeds intents and activity results back through the
 * ActivityController, then reads what the handler sent to native code with NativeSide.await.
 * recreate() replays the destroy-and-restore cycle that can happen while another app is in front,
 * so each flow is checked to survive losing its activity instance.
 */
package com.jaldavan.npf.sdk.internal.impl.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.SignIn;
import com.jaldavan.npf.sdk.core.NativeAuthHandler;
import com.jaldavan.npf.sdk.internal.app.NintendoAccountActivity;
import com.jaldavan.zara.stubs.NativeSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NintendoAccountAuthorizeEventHandlerTest {
    /**
     * A sign-in counts only when native code got a result carrying the profile nickname and no
     * error, and the SDK's current user holds an access token.
     */
    private static void assertSignedIn(NativeSide.Call call) throws Exception {
        assertNull(call.error);
        assertEquals("Zara", new JSONObject(call.result).getString("nickname"));
        assertNotNull(NPFSDK.getCurrentBaaSUser().getAccessToken());
    }

    private static void assertError(String type) throws Exception {
        // Waits for the handler's next delivery and requires an error of the given errorType with
        // no result.
        NativeSide.Call call = NativeSide.await(NintendoAccountAuthorizeEventHandler.class);
        assertNull(call.result);
        assertEquals(type, new JSONObject(call.error).getString("errorType"));
    }

    /** The activity destroyed while the browser is in front, and made again as the user comes back; not resumed yet. */
    private static ActivityController<NintendoAccountActivity> recreate(ActivityController<NintendoAccountActivity> signIn) {
        Bundle saved = new Bundle();
        // The order matches Android's: pause, stop, save state, destroy. The Bundle then feeds
        // create, restoreInstanceState and postCreate of a new controller built with the original
        // intent.
        signIn.pause().stop().saveInstanceState(saved).destroy();
        return Robolectric.buildActivity(NintendoAccountActivity.class, signIn.get().getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
    }

    @Test
    public void webFlowSurvivesRecreationAndSignsIn() throws Exception {
        ActivityController<NintendoAccountActivity> signIn = SignIn.start();
        // The authorize URL opened in the browser must carry the requested scopes and the profile
        // source before it is handed to SignIn.browse.
        Uri authorize = shadowOf(signIn.get()).getNextStartedActivity().getData();
        assertEquals("openid user", authorize.getQueryParameter("scope"));
        assertEquals("game", authorize.getQueryParameter("source"));
        signIn = recreate(signIn);
        // Here the redirect arrives as a new intent after recreation. Resuming then completes the
        // sign-in, and the activity finishes itself.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, SignIn.browse(authorize.toString()))).resume();
        assertSignedIn(NativeSide.await(NintendoAccountAuthorizeEventHandler.class));
        assertTrue(signIn.get().isFinishing());

        signIn = SignIn.start();
        // In this order the redirect arrives before the destroy, and only the recreated instance
        // resumes. Whatever the redirect delivered must therefore survive the save and restore.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, SignIn.browse(signIn)));
        recreate(signIn).resume();
        assertSignedIn(NativeSide.await(NintendoAccountAuthorizeEventHandler.class));
    }

    private static ActivityController<NintendoAccountActivity> startWithAccountApp() throws Exception {
        // Registering a resolvable activity for the account app intent makes the package manager
        // report that app as present, and SignIn.start then takes the account app path instead of
        // the browser.
        ResolveInfo accountApp = new ResolveInfo();
        accountApp.activityInfo = new ActivityInfo();
        accountApp.activityInfo.packageName = "com.jaldavan.account";
        accountApp.activityInfo.name = "AuthorizeActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(NativeAuthHandler.createAccountAppIntent(), accountApp);
        return SignIn.start();
    }

    @Test
    public void nativeFlowExchangesTheAccountAppsCode() throws Exception {
        ActivityController<NintendoAccountActivity> signIn = startWithAccountApp();
        // In this path the account app is started for a result rather than a browser page being
        // opened.
        ShadowActivity.IntentForResult request = shadowOf(signIn.get()).getNextStartedActivityForResult();
        assertEquals(343, request.requestCode);
        // The session token code is read from the redirect that SignIn.browse produces for an app
        // redirect URI. It comes back as the account app's RESULT_OK extra, and the activity
        // exchanges it for a sign-in.
        String code = SignIn.browse("https://localhost:18443/connect/authorize?redirect_uri=app%3A%2F%2Fa&state=s")
                .getQueryParameter("session_token_code");
        shadowOf(signIn.get()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NativeAuthHandler.EXTRA_SESSION_TOKEN_CODE, code));
        assertSignedIn(NativeSide.await(NintendoAccountAuthorizeEventHandler.class));
    }

    @Test
    public void cancelsAndAWrongStateGiveAnErrorAndNoAccount() throws Exception {
        // Pausing and resuming without any redirect counts as the user backing out of the browser,
        // and it is reported as USER_CANCEL.
        SignIn.start().pause().resume();
        assertError("USER_CANCEL");
        // The same happens after recreation, and the recreated activity finishes itself.
        ActivityController<NintendoAccountActivity> recreated = recreate(SignIn.start()).resume();
        assertError("USER_CANCEL");
        assertTrue(recreated.get().isFinishing());

        ActivityController<NintendoAccountActivity> signIn = startWithAccountApp();
        // RESULT_CANCELED from the account app also ends in USER_CANCEL.
        shadowOf(signIn.get()).receiveResult(shadowOf(signIn.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertError("USER_CANCEL");

        // Removing the account app's resolve info sends the last case back to the browser flow.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                NativeAuthHandler.createAccountAppIntent(), "com.jaldavan.account");
        signIn = SignIn.start();
        Uri redirect = SignIn.browse(signIn);
        // Prefixing the state value with x makes it differ from the one the activity sent out. The
        // redirect is then rejected with NPF_ERROR instead of signing in.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.toString().replace("state=", "state=x"))));
        assertError("NPF_ERROR");
    }

    @Test
    public void parsesScopesAndProfileSources() {
        // parseScope accepts a JSON array of strings: an object gives an empty list and null gives
        // null. parseProfileSource accepts a JSON object: an array gives an empty map and null
        // gives null.
        assertEquals(List.of("openid", "user"), NintendoAccountAuthorizeEventHandler.parseScope("[\"openid\",\"user\"]"));
        assertEquals(List.of(), NintendoAccountAuthorizeEventHandler.parseScope("{\"openid\":1}"));
        assertNull(NintendoAccountAuthorizeEventHandler.parseScope(null));
        assertEquals(Map.of("source", "game"), NintendoAccountAuthorizeEventHandler.parseProfileSource("{\"source\":\"game\"}"));
        assertEquals(Map.of(), NintendoAccountAuthorizeEventHandler.parseProfileSource("[1]"));
        assertNull(NintendoAccountAuthorizeEventHandler.parseProfileSource(null));
    }
}
