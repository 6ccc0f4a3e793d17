package com.velsalin.rolo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The link on a profile field row that tells whether the field came to the contact through a Rolo
 * connection.
 */
public class ConnectionStatusLink extends TextView {

    public ConnectionStatusLink(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
