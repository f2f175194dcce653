/*
 * Defers work while a shared PauseSignal is paused; many runnables can share one signal. run()
 * checks the flag under the signal's lock and either queues itself on the waiting list or hands
 * runWhenUnpaused to the executor. resume() clears the flag, takes the queued runnables and calls
 * run() on each again, so they now reach the executor.
 */
package com.heyzap.common.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * run() hands runWhenUnpaused to the executor now or, while the signal is paused, once it is
 * resumed.
 */
public abstract class PausableRunnable implements Runnable {
    private final PauseSignal pauseSignal;
    private final ScheduledExecutorService executorService;

    public PausableRunnable(PauseSignal pauseSignal, ScheduledExecutorService executorService) {
        this.pauseSignal = pauseSignal;
        this.executorService = executorService;
    }

    public abstract void runWhenUnpaused();

    @Override
    public void run() {
        // The check and the add share resume's lock, so a runnable cannot be queued after resume
        // has taken the list and then be left waiting.
        synchronized (pauseSignal) {
            if (pauseSignal.paused) {
                pauseSignal.waiting.add(this);
                return;
            }
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                runWhenUnpaused();
            }
        });
    }

    public static class PauseSignal {
        private boolean paused = false;
        private final List<Runnable> waiting = new ArrayList<Runnable>();

        public synchronized void pause() {
            paused = true;
        }

        public void resume() {
            List<Runnable> toRun;
            synchronized (this) {
                paused = false;
                toRun = new ArrayList<Runnable>(waiting);
                waiting.clear();
            }
            // The queued runnables run outside the lock, and each one re-checks the flag. If
            // pause() is called again in between, they queue again.
            for (Runnable runnable : toRun) {
                runnable.run();
            }
        }
    }
}
