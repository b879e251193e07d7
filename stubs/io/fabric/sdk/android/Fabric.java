// Stand-in for Fabric (not served): with(Context, kits...) starts the kits, writing each to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    /** The first call starts the kits; later calls return the same Fabric. */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Object kit : kits) {
                // Only logged here; real Fabric initializes each kit.
                Log.i(TAG, "Initializing kit " + kit);
            }
        }
        return singleton;
    }
}
