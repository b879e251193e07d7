// Shim: short library name com.b.a.c.d.c.c = real com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions (served library Glide 4.8.0).
package com.b.a.c.d.c;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class c {

    private c() {
    }

    /** DrawableTransitionOptions.withCrossFade() */
    public static DrawableTransitionOptions c() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
