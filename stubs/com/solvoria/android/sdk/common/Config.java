// Stand-in for the Solvoria platform SDK's build configuration (com.solvoria.android.sdk.common.Config):
// the SDK as a release build ships it, with debugging off.
package com.solvoria.android.sdk.common;

public final class Config {

    /** Release build: the debug branches of the app stay off. */
    public static final boolean IS_DEBUG = false;

    private Config() {
    }
}
