/*
 * LinearLayout version of the card views. The constructor and setCardStyle both go through
 * ThemeBackgrounds.applyBackground with a style, a color and a corner radius.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.themes.ThemeBackgrounds;

public class RoloLinearCard extends LinearLayout {

    public RoloLinearCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloLinearCard,
                0, 0);
        int style;
        int color;
        float roundCurve;

        // Indices follow the RoloLinearCard styleable: 0 corner radius, 1 color, 2 style. Absent
        // values default to 0.
        try {
            style = ta.getInteger(2, 0);
            color = ta.getInteger(1, 0);
            roundCurve = ta.getDimension(0, 0);
        } finally {
            ta.recycle();
        }

        ThemeBackgrounds.applyBackground(style, getContext(), this, color, roundCurve);
    }

    /**
     * Unlike RoloCard.setCardStyle, which always passes a radius of 0, this lets the caller give
     * the corner radius, so a runtime restyle can keep rounded corners.
     */
    public void setCardStyle(int style, int color, float roundCurve) {
        ThemeBackgrounds.applyBackground(style, getContext(), this, color, roundCurve);
    }
}
