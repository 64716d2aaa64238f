/*
 * Reuses the dashboard's Show flow and replaces only the dialog content with a vertical layout
 * that puts title text above the page.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

/**
 * The dashboard with a title line above the page.
 */
public class CmdTitledDashboardView extends CmdDashboardView {

    @Override
    protected View createContentView(WebView webView) {
        final TextView title = new TextView(NativeProxy.currentActivity);
        // A missing title gives an empty text view.
        title.setText(JSONUtil.getString(mParams, Name.title));

        final LinearLayout layout = new LinearLayout(NativeProxy.currentActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the WebView all the space left below the title, which
        // takes only the height its text needs.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }
}
