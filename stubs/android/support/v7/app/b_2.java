// Shim: short library name android.support.v7.app.b_2 = real android.support.v7.app.AlertDialog (served library appcompat-v7 28.0.0); only its Builder (a_2) is used.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

public final class b_2 {

    private b_2() {
    }

    /** Short name b_2.a_2 = AlertDialog.Builder. */
    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        public a_2(Context context, int themeResId) {
            super(context, themeResId);
        }

        /** setTitle(CharSequence) */
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** setMessage(CharSequence) */
        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** setView(View) */
        public a_2 b(View view) {
            setView(view);
            return this;
        }

        /** setAdapter(ListAdapter, OnClickListener) */
        public a_2 a(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            setAdapter(adapter, listener);
            return this;
        }

        /** setPositiveButton(CharSequence, OnClickListener) */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton(CharSequence, OnClickListener) */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** setNeutralButton(CharSequence, OnClickListener) */
        public a_2 c(CharSequence text, DialogInterface.OnClickListener listener) {
            setNeutralButton(text, listener);
            return this;
        }

        /** create() */
        public AlertDialog b() {
            return create();
        }

        /** show() */
        public AlertDialog c() {
            return show();
        }
    }
}
