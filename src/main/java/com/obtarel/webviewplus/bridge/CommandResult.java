/*
 * Holds the integer a command returns, which NativeProxy.postCommand hands back.
 */
package com.obtarel.webviewplus.bridge;

public class CommandResult {

    public int retValue;

    public CommandResult() {
    }

    public CommandResult(int retValue) {
        this.retValue = retValue;
    }
}
