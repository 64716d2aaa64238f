package com.jaldavan.npf.sdk;

/**
 * This interface represents an error of the SDK.
 */
public interface NPFError {

    /**
     * The kind of an error
     */
    enum ErrorType {
        /** The server answered with an error, or its answer could not be read */
        NPF_ERROR,
        /** No answer came from the server */
        NETWORK_ERROR,
        /** The user cancelled the sign-in */
        USER_CANCEL
    }

    ErrorType getErrorType();

    /**
     * The HTTP status of the answer, 0 when none came
     */
    int getErrorCode();

    String getErrorMessage();
}
