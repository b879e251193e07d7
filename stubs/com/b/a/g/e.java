// Shim: short library name com.b.a.g.e = real com.bumptech.glide.request.RequestOptions (served library Glide 4.8.0).
package com.b.a.g;

import com.bumptech.glide.request.RequestOptions;

public class e extends RequestOptions {

    /** RequestOptions.overrideOf(int, int) */
    public static RequestOptions a(int width, int height) {
        return overrideOf(width, height);
    }

    /** RequestOptions.fitCenterTransform() (the page image is kept whole, scaled to fit the requested size) */
    public static RequestOptions a() {
        return fitCenterTransform();
    }
}
