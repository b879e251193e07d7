// Stand-in for Play services Tasks' OnCompleteListener (short name com.google.android.gms.c.a_2; not served).
package com.google.android.gms.c;

public interface a_2<TResult> {
    /** onComplete(Task): called once the task is complete, successful or not. */
    void a(e<TResult> task);
}
