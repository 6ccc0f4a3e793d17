/*
 * TextView whose text color is chosen at construction from a style number in the RoloTextView
 * styleable, mapped to a theme color or to a fixed value. Nothing in this class resolves the color
 * again later, so a theme switch does not recolor a view that is already inflated.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloTextView extends TextView {

    public RoloTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloTextView,
                0, 0);
        int textColor;

        try {
            // The textColor local holds the style number, read with a default of 0, not a color.
            textColor = ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }

        // Fallback color kept for any number outside 0 to 5.
        int color = 0xff444444;
        Resources.Theme theme = getContext().getTheme();
        // 0 to 2 pick the primary, secondary and tertiary theme text colors, 3 the fixed
        // 0xffffffff, 4 error_color, and 5 colorAccent.
        switch (textColor) {
            case 0:
                color = ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", theme);
                break;

            case 1:
                color = ThemeColorResolver.getInstance().resolveColor("roloSecondaryTextColor", theme);
                break;

            case 2:
                color = ThemeColorResolver.getInstance().resolveColor("roloTertiaryTextColor", theme);
                break;

            case 3:
                color = 0xffffffff;
                break;

            case 4:
                color = ThemeColorResolver.getInstance().resolveColor("error_color", theme);
                break;

            case 5:
                color = ThemeColorResolver.getInstance().resolveColor("colorAccent", theme);
                break;
        }

        setTextColor(color);
    }
}
