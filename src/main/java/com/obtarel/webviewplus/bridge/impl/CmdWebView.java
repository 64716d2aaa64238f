/*
 * Manages one WebView per caller across separate calls. Create builds the view, reports each
 * finished page to the caller and lays the view over the activity's content. LoadURL and
 * SetVisibility then act on the stored view, and any other method name is rejected.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

/**
 * A WebView over the activity's content, kept under the caller's game object. Sends
 * OnPageFinished with the url when a page has loaded.
 */
public class CmdWebView extends Command {

    @Override
    public CommandResult execute() throws Exception {

        if (callMethod(Name.Create)) {
            final WebView webView = new WebView(NativeProxy.currentActivity);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    sendMessage(Name.OnPageFinished, url);
                }
            });
            // MATCH_PARENT in both directions makes the view cover the whole content area, on top
            // of what was already there.
            NativeProxy.currentActivity.addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            putCreatedObj(webView);
            // The LoadURL and SetVisibility branches below cast the stored object to WebView, so
            // they expect Create to have run for the same caller.
            return DEFAULT_SUCCESS;
        }
        else if (callMethod(Name.LoadURL)) {
            ((WebView)getCreatedObj()).loadUrl(JSONUtil.getString(mParams, Name.url));
            return DEFAULT_SUCCESS;
        }
        else if (callMethod(Name.SetVisibility)) {
            ((WebView)getCreatedObj()).setVisibility(isTrue(Name.visible) ? View.VISIBLE : View.GONE);
            // A missing or false visible flag gives GONE, which also frees the view's layout space
            // instead of only hiding it.
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }
}
