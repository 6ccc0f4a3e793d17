/*
 * EditText that sets its text and hint colors at construction from the theme's primary and
 * tertiary text colors, and tints its background with the accent color.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloEditText extends EditText {

    public RoloEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    private void applyTheme() {
        Resources.Theme theme = getContext().getTheme();

        setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", theme));
        setHintTextColor(ThemeColorResolver.getInstance().resolveColor("roloTertiaryTextColor", theme));

        // SRC_ATOP paints the accent only where the background already has pixels, so its shape
        // stays the same; the null check covers a view with no background.
        Drawable d = getBackground();
        if (d != null)
            d.setColorFilter(ThemeColorResolver.getInstance().resolveColor("colorAccent", theme), PorterDuff.Mode.SRC_ATOP);
    }
}
