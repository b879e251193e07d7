// Stand-in for Play services Tasks' executor-bound OnSuccessListener entry (short name com.google.android.gms.c.m; not served).
package com.google.android.gms.c;

import java.util.concurrent.Executor;

final class m<TResult> implements o<TResult> {
    private final Executor executor;
    private final c<? super TResult> listener;

    public m(Executor executor, c<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Runs the listener only for a successful task, with its result. */
    @Override
    public void a(final e<TResult> task) {
        if (!task.b()) {
            return;
        }
        final TResult result = task.c();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(result);
            }
        });
    }
}
