/*
 * Card-like RelativeLayout whose background comes from ThemeBackgrounds.applyBackground. It passes
 * in a style number, a color and a corner radius read from the RoloCard styleable.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeBackgrounds;

public class RoloCard extends RelativeLayout {

    public RoloCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloCard,
                0, 0);
        int style;
        int color;
        float roundCurve;

        // Indices follow the RoloCard styleable order: 0 color, 1 style, 2 corner radius. Each one
        // defaults to 0 when absent.
        try {
            style = ta.getInteger(1, 0);
            color = ta.getInteger(0, 0);
            roundCurve = ta.getDimension(2, 0);
        } finally {
            ta.recycle();
        }

        ThemeBackgrounds.applyBackground(style, getContext(), this, color, roundCurve);
    }

    /**
     * Reapplies a background at runtime with a corner radius of 0, whatever radius was read from
     * XML.
     */
    public void setCardStyle(int style, int color) {
        ThemeBackgrounds.applyBackground(style, getContext(), this, color, 0);
    }
}
