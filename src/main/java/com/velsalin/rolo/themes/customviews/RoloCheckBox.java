/*
 * Checkbox whose colors come from the theme. The constructor reads a style number from the
 * RoloCheckBox styleable and maps it to the primary, secondary or tertiary theme text color. When
 * the selected theme id is 11 it also tints the check mark with the accent color through a
 * ColorStateList. Colors are resolved only once, at construction; nothing in this class resolves
 * them again.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeSelection;

public class RoloCheckBox extends AppCompatCheckBox {

    public RoloCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloCheckBox,
                0, 0);
        int style;

        try {
            // A missing attribute gives style 0, which is the primary text color.
            style = ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }

        // Fallback that stays in place for any style other than 0, 1 or 2.
        int textColor = 0xff444444;
        Resources.Theme theme = getContext().getTheme();
        switch (style) {
            case 0:
                textColor = ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", theme);
                break;

            case 1:
                textColor = ThemeColorResolver.getInstance().resolveColor("roloSecondaryTextColor", theme);
                break;

            case 2:
                textColor = ThemeColorResolver.getInstance().resolveColor("roloTertiaryTextColor", theme);
                break;
        }

        setTextColor(textColor);

        // Accent tint for the check mark on theme 11
        if (Build.VERSION.SDK_INT >= 21) {
            // The theme id comes from the ThemeSelection singleton, so the tint depends on the
            // app-wide selection at inflation time, not on this view's context theme.
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                int tintColor = ThemeColorResolver.getInstance().resolveColor("colorAccent", theme);
                // Only the enabled state is listed, so the accent tint is defined for an enabled
                // check mark.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}
                };

                // Tests the same API 21 level as the outer check; that is the level where
                // setButtonTintList becomes available on CompoundButton.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int[] colors = new int[]{
                            tintColor
                    };

                    this.setButtonTintList(new ColorStateList(states, colors));
                }
            }
        }
    }
}
