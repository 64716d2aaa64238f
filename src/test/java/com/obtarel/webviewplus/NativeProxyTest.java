/*
 * Exercises NativeProxy.postCommand the way the game side calls it: with a JSON string naming a
 * command key, a caller game object and a jsonparam object whose callerMethod picks the operation.
 * A return of 0 means the command was accepted, and 9 is returned for an unknown command key, an
 * unknown method or text that is not JSON. Commands keep the views and dialogs they create in
 * Command.sCallerGameObjMap under the caller's name. They report back to Unity as tab-separated
 * lines, read here from the UnityPlayer log, and several tests idle the main looper before reading
 * a report.
 */
package com.obtarel.webviewplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.unity3d.player.MyUnityPlayerActivity;
import com.obtarel.webviewplus.bridge.Command;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {
    private MyUnityPlayerActivity activity;

    @Before
    public void launch() {
        // Every test needs a live MyUnityPlayerActivity, which the commands use as the context for
        // the views they create.
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
    }

    /** Posts a command as the C# side does; params are key, value pairs of jsonparam. */
    private static int post(String commandKey, String method, Object... params) throws Exception {
        JSONObject jsonparam = new JSONObject().put("callerMethod", method);
        // Values are put exactly as given, so JSONObject.NULL becomes a JSON null and a JSONObject
        // nests as an object.
        for (int i = 0; i < params.length; i += 2) {
            jsonparam.put((String) params[i], params[i + 1]);
        }
        return NativeProxy.postCommand(new JSONObject().put("commandKey", commandKey)
                .put("callerGameObjName", "Obj").put("jsonparam", jsonparam).toString());
    }

    private static View content(Dialog dialog) {
        // The dialog's content frame holds the command's view as its first child: a WebView for
        // the plain dashboard and a LinearLayout for the titled one.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Returns null when nothing has been sent to Unity yet. Otherwise only the most recent
        // message is returned, so each check must follow the action that produced it.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void cookieSetsAndSyncs() throws Exception {
        // Two cookies are set for one base URL and domain, and CookieManager must then return both
        // for that URL.
        assertEquals(0, post("CmdCookie", "SetCookies", "baseUrl", "https://game.example/",
                "cookieDomain", "game.example", "cookies", new JSONObject().put("sid", "abc").put("lang", "ja")));
        String cookie = CookieManager.getInstance().getCookie("https://game.example/");
        assertTrue(cookie, cookie.contains("sid=abc") && cookie.contains("lang=ja"));
        // SyncCookies takes no parameters. An unrecognized callerMethod under a known command
        // returns 9.
        assertEquals(0, post("CmdCookie", "SyncCookies"));
        assertEquals(9, post("CmdCookie", "Unknown"));
    }

    @Test
    public void webViewIsCreatedLoadsHidesAndIsDestroyed() throws Exception {
        assertEquals(0, post("CmdWebView", "Create"));
        // Create stores the new WebView in the shared map under the caller's game object name, and
        // this test finds it there.
        WebView webView = (WebView) Command.sCallerGameObjMap.get("Obj");
        assertEquals(activity, webView.getContext());
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        assertEquals(0, post("CmdWebView", "LoadURL", "url", "https://game.example/news"));
        shadowOf(Looper.getMainLooper()).idle();
        // A report line is the game object name, the callback name and its argument, separated by
        // tabs.
        assertEquals("Obj\tOnPageFinished\thttps://game.example/news", lastMessage());
        // visible false hides the view with GONE, so it also takes no layout space.
        assertEquals(0, post("CmdWebView", "SetVisibility", "visible", false));
        assertEquals(View.GONE, webView.getVisibility());

        // Destroy detaches the WebView from its parent, calls destroy on it and drops its entry
        // from the shared map.
        assertEquals(0, post("CmdDestructor", "Destroy"));
        assertEquals(null, webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(Command.sCallerGameObjMap.containsKey("Obj"));
    }

    @Test
    public void dashboardShowsThePageAndReportsItsClose() throws Exception {
        assertEquals(0, post("CmdDashboardView", "Show", "url", "https://game.example/board"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = (WebView) content(dialog);
        assertEquals("https://game.example/board", shadowOf(webView).getLastLoadedUrl());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog reports OnClose with an empty argument, and the trailing tab is still
        // present.
        assertEquals("Obj\tOnClose\t", lastMessage());
    }

    @Test
    public void titledDashboardPutsTheTitleAboveThePageAndIsDestroyed() throws Exception {
        // The titled dashboard stacks a TextView holding the title above the WebView inside a
        // LinearLayout.
        assertEquals(0, post("CmdTitledDashboardView", "Show", "url", "https://game.example/t", "title", "News"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout layout = (LinearLayout) content(dialog);
        assertEquals("News", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("https://game.example/t", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());

        // Destroy on a dialog dismisses it, and that dismissal reports OnClose just as a user
        // close does.
        assertEquals(0, post("CmdDestructor", "Destroy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Obj\tOnClose\t", lastMessage());
    }

    @Test
    public void alertDialogSendsThePressedButtonsIndex() throws Exception {
        assertEquals(0, post("CmdAlertDialog", "Show", "title", "T", "message", "M", "button1", "OK", "button2", "Cancel"));
        AlertDialog dialog = (AlertDialog) Command.sCallerGameObjMap.get("Obj");
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // button2 became the negative button, so clicking the negative button presses it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pressed button goes back as an index, and button2 gives 1.
        assertEquals("Obj\tOnClick\t1", lastMessage());
    }

    @Test
    public void alertDialogReadsANullParamAsAbsent() throws Exception {
        // JSONObject.NULL for title and button2 must act as if they were absent: the title is
        // empty rather than the text null, and the negative button is hidden.
        assertEquals(0, post("CmdAlertDialog", "Show", "title", JSONObject.NULL, "message", "M", "button1", "OK", "button2", JSONObject.NULL));
        AlertDialog dialog = (AlertDialog) Command.sCallerGameObjMap.get("Obj");
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void preferencesStoreAndReturnStrings() throws Exception {
        // A key that was never set is reported with an empty value, and after SetString the same
        // key reports the stored value. These reports are read without idling the main looper.
        assertEquals(0, post("CmdPreferences", "GetString", "key", "name"));
        assertEquals("Obj\tOnGetString\t", lastMessage());
        assertEquals(0, post("CmdPreferences", "SetString", "key", "name", "value", "zara"));
        assertEquals(0, post("CmdPreferences", "GetString", "key", "name"));
        assertEquals("Obj\tOnGetString\tzara", lastMessage());
    }

    @Test
    public void threadFlagsAndUnknownCommands() throws Exception {
        // With isSyncUiThread, postCommand waits for the main thread, so it cannot finish within
        // 300 ms while the looper is not idled. Once the command runs there, its unknown method
        // makes it return 9.
        CompletableFuture<Integer> sync = CompletableFuture.supplyAsync(() -> call("isSyncUiThread"));
        assertThrows(TimeoutException.class, () -> sync.get(300, TimeUnit.MILLISECONDS));
        while (!sync.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(9, (int) sync.get());

        // With isUiThread the call returns 0 without waiting for the work it posts, even though
        // the method is unknown. The idle afterward lets that posted work run.
        CompletableFuture<Integer> async = CompletableFuture.supplyAsync(() -> call("isUiThread"));
        assertEquals(0, (int) async.get());
        shadowOf(Looper.getMainLooper()).idle();

        // An unknown command key and text that is not JSON both return 9.
        assertEquals(9, post("CmdMissing", "Any"));
        assertEquals(9, NativeProxy.postCommand("not json"));
    }

    /**
     * Wraps post for use in a Supplier, which cannot throw checked exceptions. The flag goes into
     * jsonparam as true next to the unknown method.
     */
    private static int call(String flag) {
        try {
            return post("CmdCookie", "Unknown", flag, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
