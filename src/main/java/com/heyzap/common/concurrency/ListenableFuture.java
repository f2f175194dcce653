package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A Future whose completion can be observed without blocking on get().
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Runs the listener on the executor once the future completes, at once if it already has.
     */
    void addListener(Runnable listener, Executor executor);
}
