/*
 * Immutable holder behind the NPFError interface. The request code fills it with a type, an HTTP
 * status or 0, and a message that is either the server's body or an exception's text.
 */
package com.jaldavan.npf.sdk.internal.impl;

import com.jaldavan.npf.sdk.NPFError;

public class NPFErrorImpl implements NPFError {

    private final ErrorType errorType;
    private final int errorCode;
    private final String errorMessage;

    public NPFErrorImpl(ErrorType errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
