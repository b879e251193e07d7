// Stand-in for Fabric (short name a.a.a.a.c = io.fabric.sdk.android.Fabric; not served): with(Context, kits...) starts the kits, writing each to the log.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
    private static final String TAG = "Fabric";
    private static c singleton;

    private c() {
    }

    /** Fabric.with: the first call starts the kits; later calls return the same Fabric. */
    public static synchronized c a(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new c();
            for (Object kit : kits) {
                Log.i(TAG, "Initializing kit " + kit);
            }
        }
        return singleton;
    }
}
