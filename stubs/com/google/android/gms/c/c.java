// Stand-in for Play services Tasks' OnSuccessListener (short name com.google.android.gms.c.c; not served).
package com.google.android.gms.c;

public interface c<TResult> {
    /** onSuccess(result): called when the task succeeded. */
    void a(TResult result);
}
