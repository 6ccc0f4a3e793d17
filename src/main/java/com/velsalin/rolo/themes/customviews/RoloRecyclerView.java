/*
 * Fast-scrolling RecyclerView themed at construction. The popup gets an accent background with
 * white text, and the thumb takes the accent color over a transparent track. A state listener sets
 * the accent thumb color again whenever a fast scroll starts or stops.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velsalin.rolo.fastscroll.FastScrollRecyclerView;
import com.velsalin.rolo.fastscroll.OnFastScrollStateChangeListener;
import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloRecyclerView extends FastScrollRecyclerView {

    public RoloRecyclerView(Context context, AttributeSet attr) {
        super(context, attr);
        applyTheme();
    }

    private void applyTheme() {
        final Resources.Theme theme = getContext().getTheme();
        final int accentColor = ThemeColorResolver.getInstance().resolveColor("colorAccent", theme);
        setPopupBgColor(accentColor);
        setPopupTextColor(Color.WHITE);
        setThumbColor(accentColor);
        setTrackColor(Color.TRANSPARENT);
        // The listener captures accentColor, which is resolved once here, so both callbacks
        // reapply that same value even if the theme changes later.
        setStateChangeListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                setThumbColor(accentColor);
            }

            @Override
            public void onFastScrollStop() {
                setThumbColor(accentColor);
            }
        });
    }
}
