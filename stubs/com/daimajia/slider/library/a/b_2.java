// Shim: short library name com.daimajia.slider.library.a.b_2 = real com.daimajia.slider.library.Animations.DescriptionAnimation (served library com.daimajia.slider 1.1.5).
package com.daimajia.slider.library.a;

import com.daimajia.slider.library.Animations.DescriptionAnimation;

public class b_2 extends DescriptionAnimation {
}
