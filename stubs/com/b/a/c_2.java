// Shim: short library name com.b.a.c_2 = real com.bumptech.glide.Glide (served library Glide 4.8.0), with wrappers for the RequestManager and RequestBuilder its short members return.
package com.b.a;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public final class c_2 {

    private c_2() {
    }

    /** Glide.with(View) */
    public static RequestManagerShim a(View view) {
        return new RequestManagerShim(Glide.with(view));
    }

    /** The short members called on a RequestManager. */
    public static final class RequestManagerShim {
        private final RequestManager manager;

        RequestManagerShim(RequestManager manager) {
            this.manager = manager;
        }

        /** load(File) */
        public RequestBuilderShim a(File file) {
            return new RequestBuilderShim(manager.load(file));
        }
    }

    /** The short members called on a RequestBuilder&lt;Drawable&gt;. */
    public static final class RequestBuilderShim {
        private final RequestBuilder<Drawable> builder;

        RequestBuilderShim(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        /** apply(RequestOptions) */
        public RequestBuilderShim a(RequestOptions options) {
            return new RequestBuilderShim(builder.apply(options));
        }

        /** transition(TransitionOptions) */
        public RequestBuilderShim a(TransitionOptions<?, ? super Drawable> options) {
            return new RequestBuilderShim(builder.transition(options));
        }

        /** thumbnail(float) */
        public RequestBuilderShim a(float sizeMultiplier) {
            return new RequestBuilderShim(builder.thumbnail(sizeMultiplier));
        }

        /** thumbnail(RequestBuilder) */
        public RequestBuilderShim a(RequestBuilderShim thumbnailRequest) {
            return new RequestBuilderShim(builder.thumbnail(thumbnailRequest.builder));
        }

        /** into(ImageView) */
        public void a(ImageView view) {
            builder.into(view);
        }
    }
}
