/*
 * Handles cookie commands for the web view. The static block configures the platform cookie
 * managers once, when the class is first loaded by CommandFactory's reflection, so
 * NativeProxy.currentActivity must already be set by then. execute() dispatches on the
 * callerMethod parameter: SetCookies writes each entry of the cookies object for baseUrl,
 * SyncCookies only reports success, and any other method throws IllegalCommandException, which
 * _execute() turns into DEFAULT_ERROR.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.MLog;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;
import com.obtarel.webviewplus.util.StringUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class CmdCookie extends Command {

    static {
        // CookieManager関連の各種初期化

        // CookieSyncManagerのインスタンスを生成する
        CookieSyncManager.createInstance(NativeProxy.currentActivity);

        // Cookieの同期を開始する
        CookieSyncManager.getInstance().startSync();

        // Cookieの受け入れ設定を行う
        CookieManager.getInstance().setAcceptCookie(true);

        // 期限切れのCookieをクリアする
        CookieManager.getInstance().removeExpiredCookie();
    }

    @Override
    public CommandResult execute() throws Exception {

        if (callMethod(Name.SetCookies)) {

            final CookieManager cookieManager = CookieManager.getInstance();
            final String baseUrl = JSONUtil.getString(mParams, Name.baseUrl);
            // The domain value only appears in the debug log and is never passed to setCookie.
            final String domain = JSONUtil.getString(mParams, Name.cookieDomain);

            // Cookieのセット
            final JSONObject cookies = JSONUtil.getJSON(mParams, Name.cookies);
            @SuppressWarnings("unchecked")
            Iterator<String> itr = cookies.keys();
            while (itr.hasNext()) {
                final String key = itr.next();
                final String val = JSONUtil.getString(cookies, key, "");
                // A missing value defaults to "", so {"sid":"abc","x":null} would set "sid=abc"
                // and possibly "x=" for baseUrl.
                final String value = String.format("%s=%s", key, val);
                if (MLog.isDebugLogEnabled())
                    MLog.d(domain + " - " + value);
                cookieManager.setCookie(baseUrl, value);
            }

            // 現在のCookieを表示
            if (MLog.isDebugLogEnabled()) {
                // getCookie returns every cookie for the URL in one semicolon-separated string,
                // which is split here so the log shows one cookie per line.
                final String cookie = cookieManager.getCookie(baseUrl);
                if (!StringUtil.isEmpty(cookie)) {
                    for (String c : cookie.split(";")) {
                        MLog.d(" " + c.trim());
                    }
                }
            }
            return DEFAULT_SUCCESS;
        }
        else if (callMethod(Name.SyncCookies)) {
            // No action is taken, since syncing was already started in the static block.
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }
}
