/*
 * Holds one outcome and releases waiters and listeners when it arrives. complete() stores the
 * value or throwable under the object's lock, counts the latch down so that get() returns, and
 * then runs the listeners queued so far outside the lock. A listener added after completion is
 * dispatched at once. Each listener is handed to its own executor rather than run inline.
 */
package com.heyzap.common.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by set or setException; the first completion wins and later ones are ignored.
 */
public class SettableFuture<V> implements ListenableFuture<V> {

    /**
     * value and throwable are both null after set(null), which FetchBackedNetworkAdapter reads as
     * no fill.
     */
    public interface Listener<V> {
        void onComplete(V value, Throwable throwable);
    }

    /**
     * The latch has a count of one and is released only by the first completion, which both get()
     * methods wait on.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private boolean completed = false;
    private V value;
    private Throwable throwable;

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<V>();
    }

    public boolean set(V value) {
        return complete(value, null);
    }

    public boolean setException(Throwable throwable) {
        return complete(null, throwable);
    }

    private boolean complete(V value, Throwable throwable) {
        List<Runnable> toRun;
        synchronized (this) {
            // Any later set or setException returns false and keeps the first outcome.
            if (completed) {
                return false;
            }
            completed = true;
            this.value = value;
            this.throwable = throwable;
            toRun = new ArrayList<Runnable>(listeners);
            listeners.clear();
        }
        // The fields are written before the countDown, and a returning await sees writes made
        // before the countDown, so get() reads the stored outcome.
        done.countDown();
        // Listeners run outside the lock, so one that calls back into this future cannot deadlock
        // on it.
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public void addListener(final Runnable listener, final Executor executor) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        };
        synchronized (this) {
            if (!completed) {
                listeners.add(dispatch);
                return;
            }
        }
        // The future is already complete, so the dispatch runs on the caller's thread, and all it
        // does is hand the listener to its executor.
        dispatch.run();
    }

    public void addListener(final Listener<V> listener, Executor executor) {
        addListener(new Runnable() {
            @Override
            public void run() {
                // The fields are read directly; this only runs after completion, so they already
                // hold the outcome.
                listener.onComplete(value, throwable);
            }
        }, executor);
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // For example, get(5, SECONDS) throws a TimeoutException if no completion arrives within 5
        // seconds, and the future stays incomplete.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private V result() throws ExecutionException {
        // A stored throwable is rethrown wrapped in an ExecutionException; otherwise the value is
        // returned, and it may be null.
        if (throwable != null) {
            throw new ExecutionException(throwable);
        }
        return value;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    // Cancelling is not supported: only set and setException complete the future.
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
