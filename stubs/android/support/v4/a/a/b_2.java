// Shim: short library name android.support.v4.a.a.b_2 = real android.support.v4.graphics.drawable.RoundedBitmapDrawable (served library support-compat 28.0.0), a Drawable handing on to the real one.
package android.support.v4.a.a;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;

public class b_2 extends Drawable {
    private final RoundedBitmapDrawable drawable;

    b_2(RoundedBitmapDrawable drawable) {
        this.drawable = drawable;
    }

    /** setCornerRadius(float) */
    public void a(float cornerRadius) {
        drawable.setCornerRadius(cornerRadius);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }
}
