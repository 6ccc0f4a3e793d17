/*
 * Wraps a help request as a contact entry and exposes its message, response count and latest time.
 * The only constructor stores the request and leaves the response source null, so each accessor
 * reads from the request whenever one was given.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.HelpResponse;

public class ContactHolder {
    private final HelpRequest primarySource;
    private final HelpResponse secondarySource;

    public ContactHolder(HelpRequest primary) {
        primarySource = primary;
        secondarySource = null;
    }

    public boolean hasPrimary() {
        return primarySource != null;
    }

    public boolean hasSecondary() {
        return secondarySource != null;
    }

    public HelpRequest getPrimary() {
        return primarySource;
    }

    /**
     * Uses the request's message when a request is present; otherwise it uses the response's text.
     */
    public String getName() {
        if (hasPrimary())
            return primarySource.getMessage();
        else return secondarySource.getText();
    }

    /**
     * The priority is the number of responses the request has received.
     */
    public int getPriority() {
        return primarySource.getResponseCount();
    }


    /** The time of the latest response to the request. */
    public Long getAnswers() {
        return primarySource.getLatestTime();
    }

    /**
     * Takes the request's latest time when a request is present, otherwise the response's update
     * time.
     */
    public Long getTimestamp() {
        if (hasPrimary()) {
            return primarySource.getLatestTime();
        } else {
            return secondarySource.getUpdateTime();
        }
    }
}
