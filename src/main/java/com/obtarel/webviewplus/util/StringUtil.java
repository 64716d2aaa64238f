/*
 * Reports a string as empty when it is null or has length zero.
 */
package com.obtarel.webviewplus.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
