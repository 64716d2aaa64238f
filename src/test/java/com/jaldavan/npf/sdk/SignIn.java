package com.jaldavan.npf.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jaldavan.npf.sdk.internal.app.NintendoAccountActivity;
import com.jaldavan.npf.sdk.internal.impl.cpp.NintendoAccountAuthorizeEventHandler;
import com.jaldavan.zara.stubs.NativeSide;
import com.jaldavan.zara.stubs.StandInServer;
import com.obtarel.unity3d.player.MyUnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** The sign-in as native code starts it, with the run playing the browser. */
public final class SignIn {
    /** Starts the game and asks native code's sign-in; returns the sign-in activity it started. */
    public static ActivityController<NintendoAccountActivity> start() throws Exception {
        StandInServer.start();
        NativeSide.clear();
        Activity game = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        NintendoAccountAuthorizeEventHandler.authorizeByNintendoAccount(game, "[\"openid\",\"user\"]".getBytes(), "{\"source\":\"game\"}".getBytes());
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(NintendoAccountActivity.class, intent).setup();
    }

    /** The browser: opens the URL the app started and returns where the server redirects. */
    public static Uri browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    public static Uri browse(ActivityController<NintendoAccountActivity> signIn) throws Exception {
        return browse(shadowOf(signIn.get()).getNextStartedActivity().getDataString());
    }

    /** Signs in through the web flow; returns what native code received. */
    public static NativeSide.Call webFlow() throws Exception {
        ActivityController<NintendoAccountActivity> signIn = start();
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, browse(signIn)));
        return NativeSide.await(NintendoAccountAuthorizeEventHandler.class);
    }
}
