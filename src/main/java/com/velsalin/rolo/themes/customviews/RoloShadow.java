/*
 * View that draws a shadow chosen by a shadowType attribute. Types 0 and 1 use a drawable from
 * ThemeHelper.getShadowDrawable, called with true or false; any other value uses a fixed drawable
 * resource.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;

public class RoloShadow extends View {

    public RoloShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloShadow,
                0, 0);
        int shadowType;

        try {
            // The default of -1 matches no case, so a missing attribute falls to the default
            // branch and R.drawable.vertical_shadow, as any number other than 0 or 1 does.
            shadowType = ta.getInteger(0, -1);
        } finally {
            ta.recycle();
        }

        switch (shadowType) {
            case 0:
                setBackground(ThemeHelper.getShadowDrawable(getContext(), true));
                break;

            case 1:
                setBackground(ThemeHelper.getShadowDrawable(getContext(), false));
                break;

            default:
                setBackgroundResource(R.drawable.vertical_shadow);
                break;
        }
    }
}
