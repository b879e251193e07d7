// Shim: short library name android.support.v4.a.a.d = real android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory (served library support-compat 28.0.0).
package android.support.v4.a.a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

public final class d {

    private d() {
    }

    /** create(Resources, Bitmap) */
    public static b_2 a(Resources res, Bitmap bitmap) {
        return new b_2(RoundedBitmapDrawableFactory.create(res, bitmap));
    }
}
