package com.velsalin.rolo.ui.support;

import android.net.Uri;

/**
 * What a backup reads from a content provider: its uri, the columns, the selection and the sort order.
 */
public class QueryParams {

    public Uri uri;
    public String[] projection;
    public String selection;
    public String sortOrder;

    public QueryParams(Uri uri, String[] projection, String selection, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.sortOrder = sortOrder;
    }
}
