// Stand-in for Play services Tasks' RuntimeExecutionException (short name com.google.android.gms.c.d; not served).
package com.google.android.gms.c;

/** Thrown by a failed task's getResult, wrapping the failure. */
public class d extends RuntimeException {
    public d(Throwable cause) {
        super(cause);
    }
}
