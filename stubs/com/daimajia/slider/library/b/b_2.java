// Shim: short library name com.daimajia.slider.library.b.b_2 = real com.daimajia.slider.library.SliderTypes.TextSliderView (served library com.daimajia.slider 1.1.5).
package com.daimajia.slider.library.b;

import android.content.Context;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.io.File;

public class b_2 extends TextSliderView {

    public b_2(Context context) {
        super(context);
    }

    /** image(File) */
    public b_2 a(File file) {
        image(file);
        return this;
    }

    /** setOnSliderClickListener(OnSliderClickListener) */
    public b_2 a(BaseSliderView.OnSliderClickListener listener) {
        setOnSliderClickListener(listener);
        return this;
    }

    /** setScaleType(ScaleType) */
    public b_2 a(BaseSliderView.ScaleType scaleType) {
        setScaleType(scaleType);
        return this;
    }
}
