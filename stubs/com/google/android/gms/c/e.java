// Stand-in for Play services Tasks' Task (short name com.google.android.gms.c.e; not served): the members TaskImpl r overrides.
package com.google.android.gms.c;

import java.util.concurrent.Executor;

public abstract class e<TResult> {
    public e() {
    }

    /** addOnCompleteListener(Executor, OnCompleteListener). */
    public abstract e<TResult> a(Executor executor, a_2<TResult> listener);

    /** addOnFailureListener(Executor, OnFailureListener). */
    public abstract e<TResult> a(Executor executor, b_2 listener);

    /** addOnSuccessListener(Executor, OnSuccessListener). */
    public abstract e<TResult> a(Executor executor, c<? super TResult> listener);

    /** isComplete. */
    public abstract boolean a();

    /** isSuccessful. */
    public abstract boolean b();

    /** getResult. */
    public abstract TResult c();

    /** getException. */
    public abstract Exception d();
}
