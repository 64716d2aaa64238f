/*
 * Turns a JSON string into a ready Command. Its commandKey picks a class name from a fixed lookup
 * table and reflection creates that class. The caller object name, the nested parameter object and
 * both threading flags are then copied onto the new instance before it is returned.
 */
package com.obtarel.webviewplus.bridge;

import com.obtarel.webviewplus.bridge.impl.CmdAlertDialog;
import com.obtarel.webviewplus.bridge.impl.CmdCookie;
import com.obtarel.webviewplus.bridge.impl.CmdDashboardView;
import com.obtarel.webviewplus.bridge.impl.CmdDestructor;
import com.obtarel.webviewplus.bridge.impl.CmdPreferences;
import com.obtarel.webviewplus.bridge.impl.CmdTitledDashboardView;
import com.obtarel.webviewplus.bridge.impl.CmdWebView;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * コマンドを生成するFactoryクラス
 * 
 */
public class CommandFactory {

    /**
     * Keys are simple class names, so an incoming commandKey must match one exactly, and a new
     * command class is reachable only once it has an entry here.
     */
    private static final Map<String, String> map = new HashMap<String, String>();
    static {
        map.put(CmdCookie.class.getSimpleName(), CmdCookie.class.getName());
        map.put(CmdDestructor.class.getSimpleName(), CmdDestructor.class.getName());
        map.put(CmdWebView.class.getSimpleName(), CmdWebView.class.getName());
        map.put(CmdDashboardView.class.getSimpleName(), CmdDashboardView.class.getName());
        map.put(CmdTitledDashboardView.class.getSimpleName(), CmdTitledDashboardView.class.getName());
        map.put(CmdPreferences.class.getSimpleName(), CmdPreferences.class.getName());
        map.put(CmdAlertDialog.class.getSimpleName(), CmdAlertDialog.class.getName());
    }

    public static Command create(String paramJson) throws Exception {

        JSONObject jsonparams = JSONUtil.parseFrom(paramJson);

        final String commandKey = jsonparams.getString(Name.commandKey);
        // For an unknown key map.get returns null and Class.forName(null) throws
        // NullPointerException, which create passes on to its caller.
        Command cmd = (Command)Class.forName(map.get(commandKey)).newInstance();
        cmd.mCallerGameObjName = JSONUtil.getString(jsonparams, Name.callerGameObjName);
        cmd.mParams = (JSONObject)jsonparams.get(Name.jsonparam);
        // Both flags are read from the nested params object, not the outer JSON, and they
        // overwrite the field defaults set in Command.
        cmd.isSyncUiThread = JSONUtil.isTrue(cmd.mParams, Name.isSyncUiThread);
        cmd.isUiThread = JSONUtil.isTrue(cmd.mParams, Name.isUiThread);
        return cmd;
    }

}
