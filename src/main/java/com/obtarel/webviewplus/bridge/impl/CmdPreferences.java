/*
 * Stores and reads strings in the current activity's default shared preferences, for SetString and
 * GetString. The preferences and key are resolved before the method is checked, so a missing key
 * means the empty string is used as the key.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

/**
 * Strings in the app's default shared preferences. GetString sends OnGetString with the stored
 * value, "" when there is none.
 */
public class CmdPreferences extends Command {

    @Override
    public CommandResult execute() throws Exception {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NativeProxy.currentActivity);
        final String key = JSONUtil.getString(mParams, Name.key);

        if (callMethod(Name.SetString)) {
            // apply() writes to disk in the background but updates memory at once, so a GetString
            // that follows right away sees the new value.
            prefs.edit().putString(key, JSONUtil.getString(mParams, Name.value)).apply();
            return DEFAULT_SUCCESS;
        }
        else if (callMethod(Name.GetString)) {
            sendMessage(Name.OnGetString, prefs.getString(key, ""));
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }
}
