/*
 * Writes debug log lines for one last-look fetch agent, keyed by the tag and ad unit taken from
 * its display options; append logs each message behind a prefix rebuilt on every call.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LastLookFetchAgentLog {

    public final String tag;
    public final Constants.AdUnit adUnit;
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    public Object fetchAgent;

    LastLookFetchAgentLog(DisplayOptions displayOptions) {
        tag = displayOptions.getTag();
        adUnit = displayOptions.getAdUnit();
    }

    /**
     * The prefix holds the thread name, the agent's identity hash in hex once fetchAgent is set,
     * the ad unit, and the tag only when it differs from Constants.DEFAULT_TAG.
     */
    private String getLogTag() {
        StringBuilder sb = new StringBuilder();
        sb.append(Thread.currentThread().getName()).append(": ");
        sb.append(" LastLookFetchAgent");
        if (fetchAgent != null) {
            sb.append('(').append(Integer.toHexString(System.identityHashCode(fetchAgent))).append(')');
        }
        sb.append(" - ").append(adUnit);
        if (!Constants.DEFAULT_TAG.equals(tag)) {
            sb.append(" - ").append(tag);
        }
        sb.append(" - ");
        return sb.toString();
    }

    public void append(String message) {
        Logger.debug(getLogTag() + message);
    }

}
