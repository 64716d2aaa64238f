/*
 * Handles Destroy by taking back the object stored for the caller and releasing it according to
 * its type. Any other method is rejected.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.Name;

/**
 * Removes the caller's created object and tears it down: a WebView leaves its parent and is
 * destroyed, a dialog is dismissed.
 */
public class CmdDestructor extends Command {

    @Override
    public CommandResult execute() throws Exception {

        if (callMethod(Name.Destroy)) {
            final Object obj = removeCreatedObj();
            if (obj instanceof WebView) {
                final WebView webView = (WebView)obj;
                // The WebView is detached from its parent before destroy(), because Android
                // requires it to be out of the view hierarchy first.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                }
                webView.destroy();
            }
            else if (obj instanceof Dialog) {
                ((Dialog)obj).dismiss();
            }
            // A null or unrecognised object is left untouched, and Destroy still reports success.
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }
}
