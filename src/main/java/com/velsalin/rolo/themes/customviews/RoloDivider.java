/*
 * Plain View used as a divider. At construction, a style number sets its background to the theme's
 * divider_color or to transparent.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloDivider extends View {

    public RoloDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloDivider,
                0, 0);
        int style;

        try {
            // A missing attribute gives style 0, which is the theme divider color.
            style = ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }

        // Any style other than 0 or 1 leaves whatever background the XML set; style 1 keeps the
        // divider's space in the layout but draws nothing.
        switch (style) {
            case 0:
                this.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("divider_color", getContext().getTheme()));
                break;

            case 1:
                this.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }
}
