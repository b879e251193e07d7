// Stand-in for Play services Tasks' OnFailureListener (short name com.google.android.gms.c.b_2; not served).
package com.google.android.gms.c;

public interface b_2 {
    /** onFailure(Exception): called when the task failed. */
    void a(Exception exception);
}
