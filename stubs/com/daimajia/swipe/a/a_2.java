// Shim: short library name com.daimajia.swipe.a.a_2 = real com.daimajia.swipe.adapters.ArraySwipeAdapter (served library com.daimajia.swipelayout 1.2.0).
package com.daimajia.swipe.a;

import android.content.Context;

import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.util.List;

public abstract class a_2<T> extends ArraySwipeAdapter<T> {

    public a_2(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return a(position);
    }

    /** getSwipeLayoutResourceId(int) */
    public abstract int a(int position);
}
