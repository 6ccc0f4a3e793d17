package com.velsalin.rolo.contacts2;

/**
 * The hits of a full-text search, row by row: the id of the matching contact (or note), where the
 * match starts in its text and how long it is, and the text itself.
 */
public class SearchResult {

    public final String[] contactKeys;
    public final Integer[] matchStarts;
    public final Integer[] matchLengths;
    public final String[] matchLabels;

    public SearchResult(String[] contactKeys, Integer[] matchStarts, Integer[] matchLengths, String[] matchLabels) {
        this.contactKeys = contactKeys;
        this.matchStarts = matchStarts;
        this.matchLengths = matchLengths;
        this.matchLabels = matchLabels;
    }
}
