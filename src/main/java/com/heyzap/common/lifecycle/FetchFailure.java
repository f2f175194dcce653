/*
 * Pairs a failure reason with a message for logs, for example "FetchFailure(NO_FILL: no fill)".
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants.FetchFailureReason;

public class FetchFailure {
    private final FetchFailureReason reason;
    private final String message;

    public FetchFailure(FetchFailureReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FetchFailure(" + reason + ": " + message + ")";
    }
}
