// Shim: short library name android.support.v4.app.a_2 = real android.support.v4.app.ActivityCompat (served library support-compat 28.0.0).
package android.support.v4.app;

import android.app.Activity;

public class a_2 extends ActivityCompat {

    protected a_2() {
    }

    /** shouldShowRequestPermissionRationale(Activity, String) */
    public static boolean a(Activity activity, String permission) {
        return shouldShowRequestPermissionRationale(activity, permission);
    }

    /** requestPermissions(Activity, String[], int) */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, permissions, requestCode);
    }
}
