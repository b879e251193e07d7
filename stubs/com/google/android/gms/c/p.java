// Stand-in for Play services Tasks' listener queue (short name com.google.android.gms.c.p; not served): TaskImpl r queues listeners here and flushes them on completion.
package com.google.android.gms.c;

import java.util.ArrayDeque;
import java.util.Queue;

final class p<TResult> {
    private final Object lock = new Object();
    private Queue<o<TResult>> queue;
    private boolean flushing;

    p() {
    }

    /** Adds a listener; it runs at the next flush of a complete task. */
    public final void a(o<TResult> listener) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(listener);
        }
    }

    /**
     * Flushes: hands the complete task to every queued listener once, in order, then forgets them.
     * A flush started while another one runs leaves the work to the running one.
     */
    public final void a(e<TResult> task) {
        synchronized (lock) {
            if (queue == null || flushing) {
                return;
            }
            flushing = true;
        }
        while (true) {
            o<TResult> next;
            synchronized (lock) {
                next = queue.poll();
                if (next == null) {
                    flushing = false;
                    return;
                }
            }
            next.a(task);
        }
    }
}
