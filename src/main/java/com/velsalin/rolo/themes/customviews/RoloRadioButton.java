/*
 * Radio button that works like RoloCheckBox: a number from the RoloRadioButton styleable picks the
 * primary, secondary or tertiary theme text color. When the selected theme id is 11, the button is
 * also tinted with the accent color. The local named textColor holds that style number, not a
 * color, and the resolved color is stored in color.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeSelection;

public class RoloRadioButton extends RadioButton {

    public RoloRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloRadioButton,
                0, 0);
        int textColor;

        try {
            // A missing attribute gives 0, which is the primary text color.
            textColor = ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }

        // Stays the text color for any number other than 0, 1 or 2.
        int color = 0xff444444;
        Resources.Theme theme = getContext().getTheme();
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
        }

        setTextColor(color);

        // Accent tint for the radio button on theme 11
        if (Build.VERSION.SDK_INT >= 21) {
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                int tintColor = ThemeColorResolver.getInstance().resolveColor("colorAccent", theme);
                // Only the enabled state is listed, so the accent tint is defined for an enabled
                // button.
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
