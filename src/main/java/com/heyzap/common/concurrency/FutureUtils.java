/*
 * Puts deadlines on futures. wrapTimeout copies the source's outcome into a new SettableFuture
 * through a listener on the executor, and addTimeout schedules a TimeoutException on that same
 * future. A SettableFuture keeps only its first completion, so whichever happens first wins and
 * the other is ignored.
 */
package com.heyzap.common.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureUtils {

    /**
     * Returns a new future with the source's outcome, or a TimeoutException if the time runs out
     * first. The source itself is left as it is.
     */
    public static <V> SettableFuture<V> wrapTimeout(final ListenableFuture<V> source, ScheduledExecutorService executor, long timeout, TimeUnit unit) {
        final SettableFuture<V> wrapped = SettableFuture.create();
        // The listener runs once the source is done, so source.get() does not block. An
        // ExecutionException is unwrapped so that wrapped holds the original cause.
        source.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    wrapped.set(source.get());
                } catch (ExecutionException e) {
                    wrapped.setException(e.getCause());
                } catch (InterruptedException e) {
                    wrapped.setException(e);
                }
            }
        }, executor);
        // The timeout task stays scheduled after the source completes. When it fires later, its
        // setException returns false and changes nothing.
        addTimeout(wrapped, executor, timeout, unit);
        return wrapped;
    }

    /**
     * The future fails with a TimeoutException after the delay unless it is already complete. For
     * example, with 5 seconds and a set after 2 s, the set wins.
     */
    public static <V> void addTimeout(final SettableFuture<V> future, ScheduledExecutorService executor, long timeout, TimeUnit unit) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                future.setException(new TimeoutException());
            }
        }, timeout, unit);
    }
}
