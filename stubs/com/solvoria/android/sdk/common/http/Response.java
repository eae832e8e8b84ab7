// Stand-in for the Solvoria platform SDK's raw HTTP response (com.solvoria.android.sdk.common.http.Response):
// the status and body of the answer a request got.
package com.solvoria.android.sdk.common.http;

public class Response {

    private final int mStatusCode;
    private final String mBody;

    public Response(int statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    @Override
    public String toString() {
        return "Response[" + mStatusCode + "] " + mBody;
    }
}
