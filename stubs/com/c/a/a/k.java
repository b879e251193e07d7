// Shim: short library name com.c.a.a.k = real uk.co.senab.photoview.PhotoView (served library PhotoView 1.2.4).
package com.c.a.a;

import android.content.Context;

import uk.co.senab.photoview.PhotoView;

public class k extends PhotoView {

    public k(Context context) {
        super(context);
    }

    /** setScale(float, boolean) */
    public void a(float scale, boolean animate) {
        setScale(scale, animate);
    }
}
