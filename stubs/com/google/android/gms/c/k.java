// Stand-in for Play services Tasks' executor-bound OnFailureListener entry (short name com.google.android.gms.c.k; not served).
package com.google.android.gms.c;

import java.util.concurrent.Executor;

final class k<TResult> implements o<TResult> {
    private final Executor executor;
    private final b_2 listener;

    public k(Executor executor, b_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Runs the listener only for a failed task, with its exception. */
    @Override
    public void a(final e<TResult> task) {
        if (task.b()) {
            return;
        }
        final Exception exception = task.d();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(exception);
            }
        });
    }
}
