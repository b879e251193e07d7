// Stand-in for Play services' Preconditions (short name com.google.android.gms.common.internal.ai; not served): the two checks TaskImpl uses.
package com.google.android.gms.common.internal;

public final class ai {
    private ai() {
    }

    /** checkState: throws IllegalStateException with the message when the state is false. */
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /** checkNotNull: returns the reference, or throws NullPointerException with the message. */
    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
