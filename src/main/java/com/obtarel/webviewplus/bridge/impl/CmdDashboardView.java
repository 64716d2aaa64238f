/*
 * Shows a web page in a full-screen dialog without a title bar for the Show method and rejects any
 * other method. The page starts loading before the dialog is built. Subclasses change only the
 * dialog's content, through createContentView, which receives the WebView with its load already
 * started.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

/**
 * A full-screen dialog holding a WebView that loads url, kept under the caller's game object.
 * Sends OnClose when the dialog is dismissed.
 */
public class CmdDashboardView extends Command {

    @Override
    public CommandResult execute() throws Exception {

        if (callMethod(Name.Show)) {
            final WebView webView = new WebView(NativeProxy.currentActivity);
            // Without a WebViewClient, links the page follows would open in an external browser
            // instead of inside this view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(JSONUtil.getString(mParams, Name.url));

            final Dialog dialog = new Dialog(NativeProxy.currentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(createContentView(webView));
            // Android calls this on every dismissal, including the Back key and a programmatic
            // dismiss such as CmdDestructor's, so OnClose is sent however the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    sendMessage(Name.OnClose);
                }
            });
            dialog.show();
            putCreatedObj(dialog);
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }

    /**
     * The dialog's content: the page alone.
     */
    protected View createContentView(WebView webView) {
        return webView;
    }
}
