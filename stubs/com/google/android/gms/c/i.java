// Stand-in for Play services Tasks' executor-bound OnCompleteListener entry (short name com.google.android.gms.c.i; not served).
package com.google.android.gms.c;

import java.util.concurrent.Executor;

final class i<TResult> implements o<TResult> {
    private final Executor executor;
    private final a_2<TResult> listener;

    public i(Executor executor, a_2<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final e<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
