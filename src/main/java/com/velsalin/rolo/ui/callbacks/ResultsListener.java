/*
 * Callback receiving the list of search summaries that ContactFilter delivers from publishResults.
 */
package com.velsalin.rolo.ui.callbacks;

import com.velsalin.rolo.model.MessageSummary;

import java.util.ArrayList;

public interface ResultsListener {
    public void onResults(ArrayList<MessageSummary> results);
}
