/*
 * A fetch outcome: success, or a failure that carries a FetchFailure.
 */
package com.heyzap.common.lifecycle;

public class FetchResult {
    /**
     * This one shared instance is what FetchBackedNetworkAdapter completes successful fetches
     * with.
     */
    public static final FetchResult SUCCESS = new FetchResult();

    public final boolean success;
    private final FetchFailure fetchFailure;

    public FetchResult() {
        this.success = true;
        this.fetchFailure = null;
    }

    public FetchResult(FetchFailure fetchFailure) {
        this.success = false;
        this.fetchFailure = fetchFailure;
    }

    public FetchFailure getFetchFailure() {
        return fetchFailure;
    }

    @Override
    public String toString() {
        return success ? "FetchResult(success)" : "FetchResult(" + fetchFailure + ")";
    }
}
