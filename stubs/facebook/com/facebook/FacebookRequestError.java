// Stand-in for the Facebook SDK 3 FacebookRequestError: code and message of a failed Graph request.
package com.facebook;

public class FacebookRequestError {
    /**
     * The SDK's error also carries the HTTP status code, an error type and a category, which this
     * stub lacks.
     */
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{code: " + errorCode + ", message: " + errorMessage + "}";
    }
}
