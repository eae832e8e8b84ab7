// Stand-in for the Solvoria platform SDK's request listener (com.solvoria.android.sdk.common.http.AsyncResponseListener):
// called on the main thread with the parsed result or the failure.
package com.solvoria.android.sdk.common.http;

public interface AsyncResponseListener<T> {

    void onSuccess(T result, Response rawResponse);

    void onFailure(HttpRequestException e);
}
