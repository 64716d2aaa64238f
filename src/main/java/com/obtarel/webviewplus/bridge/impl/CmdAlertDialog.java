/*
 * Builds and shows an alert for the Show method and rejects every other method name. The title,
 * message and button labels come from mParams through JSONUtil.getString, so a missing key gives
 * an empty string. Each button gets its own listener that reports a fixed index to the caller.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.IllegalCommandException;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

/**
 * An alert with title, message and one or two buttons. Sends OnClick with the index of the
 * pressed button: 0 for button1, 1 for button2.
 */
public class CmdAlertDialog extends Command {

    @Override
    public CommandResult execute() throws Exception {

        if (callMethod(Name.Show)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(NativeProxy.currentActivity)
                    .setTitle(JSONUtil.getString(mParams, Name.title))
                    .setMessage(JSONUtil.getString(mParams, Name.message))
                    .setPositiveButton(JSONUtil.getString(mParams, Name.button1), onClick(0));
            // The second button is added only when button2 is present and not empty, so a
            // one-button alert never reports index 1.
            if (hasParamAndNotNullOrEmpty(Name.button2)) {
                builder.setNegativeButton(JSONUtil.getString(mParams, Name.button2), onClick(1));
            }
            putCreatedObj(builder.show());
            return DEFAULT_SUCCESS;
        }
        else {
            throw new IllegalCommandException(this);
        }
    }

    /**
     * The index is captured rather than taken from which, because Android passes a negative
     * BUTTON_ constant there (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2).
     */
    private DialogInterface.OnClickListener onClick(final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessage(Name.OnClick, String.valueOf(index));
            }
        };
    }
}
