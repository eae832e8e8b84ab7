// Stand-in for the Solvoria platform SDK's base exception (com.solvoria.android.sdk.common.exception.SolvoriaException):
// an unchecked exception carrying the SDK's error code.
package com.solvoria.android.sdk.common.exception;

public class SolvoriaException extends RuntimeException {

    private final int mErrorCode;

    public SolvoriaException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
