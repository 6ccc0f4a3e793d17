package com.velsalin.rolo.Messaging.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.velsalin.rolo.model.MessageRecord;

/**
 * A small chip showing one picked recipient (its name, else its number); the screen that adds it
 * removes it again when it is tapped.
 */
public class RecipientChip extends TextView {
    public RecipientChip(Context context, MessageRecord recipient) {
        super(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        String label = recipient != null ? recipient.getLabel() : null;
        if (TextUtils.isEmpty(label) && recipient != null)
            label = recipient.getAddress();
        setText(label);
    }
}
