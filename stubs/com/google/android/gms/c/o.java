// Stand-in for Play services Tasks' internal queued completion listener (the common type of i, k and m that queue p holds; not served).
package com.google.android.gms.c;

interface o<TResult> {
    /** Called by the queue once the task is complete. */
    void a(e<TResult> task);
}
