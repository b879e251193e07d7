// Shim: short library name android.support.v4.view.p = real android.support.v4.view.PagerAdapter (served library viewpager 28.0.0).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class p extends PagerAdapter {

    @Override
    public int getCount() {
        return a();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    /** getCount() */
    public abstract int a();

    /** isViewFromObject(View, Object) */
    public abstract boolean a(View view, Object object);

    /** instantiateItem(ViewGroup, int) */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem(ViewGroup, int, Object) */
    public abstract void a(ViewGroup container, int position, Object object);

    /** notifyDataSetChanged() */
    public void c() {
        notifyDataSetChanged();
    }
}
