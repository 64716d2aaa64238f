/*
 * Each string must match its C# counterpart exactly. Commands compare the received method name
 * with these values, and the On names are sent back as callback method names.
 */
package com.obtarel.webviewplus.common;

/**
 * JSON keys and method names shared with the C# side.
 */
public class Name {

    // JSON keys of a command
    public static final String commandKey = "commandKey";
    public static final String callerGameObjName = "callerGameObjName";
    public static final String jsonparam = "jsonparam";
    public static final String callerMethod = "callerMethod";
    public static final String isUiThread = "isUiThread";
    public static final String isSyncUiThread = "isSyncUiThread";

    // parameters
    public static final String baseUrl = "baseUrl";
    public static final String cookieDomain = "cookieDomain";
    public static final String cookies = "cookies";
    public static final String url = "url";
    /**
     * CmdWebView reads this as a flag, and an absent value means hidden.
     */
    public static final String visible = "visible";
    public static final String title = "title";
    public static final String message = "message";
    public static final String button1 = "button1";
    public static final String button2 = "button2";
    /**
     * These are the key and value of a stored preference string, and a missing key is read as the
     * empty string.
     */
    public static final String key = "key";
    public static final String value = "value";

    // methods called from C#
    public static final String SetCookies = "SetCookies";
    public static final String SyncCookies = "SyncCookies";
    public static final String Create = "Create";
    public static final String LoadURL = "LoadURL";
    public static final String SetVisibility = "SetVisibility";
    /**
     * The alert and the dashboard commands both use this name, and each command class gives it its
     * own meaning.
     */
    public static final String Show = "Show";
    public static final String SetString = "SetString";
    public static final String GetString = "GetString";
    public static final String Destroy = "Destroy";

    // methods called on C#
    public static final String OnPageFinished = "OnPageFinished";
    /**
     * The dashboard sends this whenever its dialog is dismissed.
     */
    public static final String OnClose = "OnClose";
    public static final String OnClick = "OnClick";
    /**
     * Carries the stored string, or the empty string when none was set.
     */
    public static final String OnGetString = "OnGetString";
}
