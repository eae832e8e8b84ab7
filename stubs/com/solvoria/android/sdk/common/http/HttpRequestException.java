// Stand-in for the Solvoria platform SDK's HTTP failure (com.solvoria.android.sdk.common.http.HttpRequestException):
// the HTTP status of the failed request (0 when no answer came) and its message.
package com.solvoria.android.sdk.common.http;

public class HttpRequestException extends Exception {

    private final int mStatusCode;

    /** A failure without a request behind it: status 0, no message. */
    public HttpRequestException() {
        this(0, null);
    }

    public HttpRequestException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
