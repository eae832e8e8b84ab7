// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric): with() starts the kits it
// is given and remembers them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {

    private static final String TAG = "Fabric";
    private static final List<Kit> sKits = new ArrayList<Kit>();

    private Fabric() {
    }

    /**
     * Returns void; Fabric's with returns the Fabric.
     */
    public static synchronized void with(Context context, Kit... kits) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            if (!sKits.contains(kit)) {
                sKits.add(kit);
                kit.onStart(app);
                Log.d(TAG, "started " + kit.getClass().getName());
            }
        }
    }
}
