// Stand-in for the Solvoria platform SDK's exception for use before set-up
// (com.solvoria.android.sdk.common.exception.UninitializedException): thrown without a "throws"
// clause (SolvoriaTracker), so it is unchecked.
package com.solvoria.android.sdk.common.exception;

public class UninitializedException extends SolvoriaException {

    /** Error code of a call made before Solvoria.create or SolvoriaTracker.open. */
    public static final int ERROR_CODE = 1;

    public UninitializedException() {
        super(ERROR_CODE, "Solvoria SDK is not initialized");
    }
}
