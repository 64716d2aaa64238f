package com.obtarel.webviewplus.bridge;

/**
 * Thrown by a command for a callerMethod it does not know.
 */
public class IllegalCommandException extends Exception {

    public IllegalCommandException(Command command) {
        super("Illegal command: " + command.getClass().getSimpleName() + " " + command.getParams());
    }
}
