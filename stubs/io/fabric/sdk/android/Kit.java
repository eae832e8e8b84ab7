// Stand-in for the Fabric SDK's kit base class (io.fabric.sdk.android.Kit): a kit is started by
// Fabric.with with the application context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with. */
    protected abstract void onStart(Context context);
}
