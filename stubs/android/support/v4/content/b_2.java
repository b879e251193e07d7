// Shim: short library name android.support.v4.content.b_2 = real android.support.v4.content.ContextCompat (served library support-compat 28.0.0).
package android.support.v4.content;

import android.content.Context;

public class b_2 extends ContextCompat {

    protected b_2() {
    }

    /** checkSelfPermission(Context, String) */
    public static int b(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
