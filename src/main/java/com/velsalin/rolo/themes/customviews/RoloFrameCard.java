/*
 * FrameLayout version of RoloCard: it reads a style number, a color and a corner radius and passes
 * them to ThemeBackgrounds.applyBackground.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeBackgrounds;

public class RoloFrameCard extends FrameLayout {

    public RoloFrameCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloFrameCard,
                0, 0);
        int style;
        int color;
        float roundCurve;

        // This styleable's order differs from RoloCard's: 0 corner radius, 1 color, 2 style, with
        // each one defaulting to 0 when absent.
        try {
            style = ta.getInteger(2, 0);
            color = ta.getInteger(1, 0);
            roundCurve = ta.getDimension(0, 0);
        } finally {
            ta.recycle();
        }

        ThemeBackgrounds.applyBackground(style, getContext(), this, color, roundCurve);
    }
}
