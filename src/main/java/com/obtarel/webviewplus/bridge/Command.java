/*
 * Runs a command's execute() in one of three ways: on the UI thread while the caller waits for the
 * result, on the UI thread without waiting, or directly on the calling thread. The choice comes
 * from the isSyncUiThread and isUiThread flags. Objects a command creates are kept in one static
 * map shared by all commands and keyed by the caller's object name. Replies go back through
 * NativeProxy.sendMessage under that same name, and every run passes through _execute(), which
 * turns any throwable into DEFAULT_ERROR.
 */
package com.obtarel.webviewplus.bridge;

import com.obtarel.webviewplus.NativeProxy;
import com.obtarel.webviewplus.common.MLog;
import com.obtarel.webviewplus.common.Name;
import com.obtarel.webviewplus.util.JSONUtil;
import com.obtarel.webviewplus.util.MemoryInfoDumper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public abstract class Command {

    /**
     * Single shared instances returned by post() and _execute(), so a change to one of their
     * fields would appear in every later result.
     */
    public static final CommandResult DEFAULT_SUCCESS = new CommandResult(0);
    public static final CommandResult DEFAULT_ERROR = new CommandResult(9);

    /**
     * Static and keyed only by caller name, so each name holds at most one object and a later put
     * replaces the earlier one.
     */
    public static final HashMap<String, Object> sCallerGameObjMap = new HashMap<String, Object>();    // C#側ですでに生成したオブジェクトとインスタンスの対応表

    protected String mCallerGameObjName;
    protected JSONObject mParams;

    public boolean isUiThread = true;
    /**
     * post() checks isSyncUiThread first, so when both flags are true the blocking path wins.
     */
    public boolean isSyncUiThread = false;

    public CommandResult post() {

        if (MLog.isDebugLogEnabled()) {
            MLog.d(String.format("post() params=%s", mParams.toString()));
        }

        if (isSyncUiThread) {
            // ret starts as a fresh result that the UI-thread runnable fills in, and it is
            // returned unchanged if the wait is interrupted.
            final CommandResult ret = new CommandResult();
            final CountDownLatch latch = new CountDownLatch(1);
            NativeProxy.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ret.retValue = _execute().retValue;
                    latch.countDown();
                }
            });

            // 普通に実装すると待ってくれない
            try {
                // Blocks until the runnable has counted down, which happens only after retValue
                // has been copied.
                latch.await();
            }
            catch (InterruptedException e) {
                // interrupted while waiting; the result is returned as it is
            }

            MLog.d("retValue=" + ret.retValue);
            return ret;

        }
        else if (isUiThread) {
            NativeProxy.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    _execute();
                }
            });
            // Returns before execute() has run, so the caller never sees its real result or any
            // error.
            return Command.DEFAULT_SUCCESS;
        }
        else {
            return _execute();
        }
    }

    public JSONObject getParams() {
        return mParams;
    }

    protected void putCreatedObj(Object obj) {
        sCallerGameObjMap.put(mCallerGameObjName, obj);
    }

    protected Object getCreatedObj() {
        return sCallerGameObjMap.get(mCallerGameObjName);
    }

    protected Object removeCreatedObj() {

        Object obj = sCallerGameObjMap.remove(mCallerGameObjName);
        if (obj != null)
            MLog.d("Removed : " + mCallerGameObjName + "=" + obj.toString());

        if (MLog.isDebugLogEnabled())
            MLog.d("All CreatedObjs : " + sCallerGameObjMap.toString());

        return obj;
    }

    public void sendMessage(String method) {
        sendMessage(method, "");
    }

    public void sendMessage(String method, String value) {
        NativeProxy.sendMessage(mCallerGameObjName, method, value);
    }

    public void sendMessage(String method, Map<String, String> message) {
        NativeProxy.sendMessage(mCallerGameObjName, method, JSONUtil.toString(message));
    }

    protected abstract CommandResult execute() throws Exception;

    protected boolean callMethod(String methodName) {
        // Calling equals on methodName keeps a missing callerMethod parameter from throwing; the
        // check just yields false.
        return methodName.equals(JSONUtil.getString(mParams, Name.callerMethod));
    }

    protected boolean isTrue(String key) {
        return JSONUtil.isTrue(mParams, key);
    }

    protected boolean hasParam(String key) {
        return mParams.has(key);
    }

    protected boolean hasParamAndNotNullOrEmpty(String key) {
        // Both checks are needed: the key must exist and its string value must be non-empty, so ""
        // counts as absent.
        return mParams.has(key) && ! JSONUtil.getString(mParams, key).isEmpty();
    }

    private CommandResult _execute() {
        try {

            CommandResult ret = execute();

            if (MLog.isVerboseLogEnabled())
                MemoryInfoDumper.printMemoryInfo();

            return ret;
        }
        catch (Throwable t) {
            MLog.e(t);
            return DEFAULT_ERROR;
        }
    }
}
