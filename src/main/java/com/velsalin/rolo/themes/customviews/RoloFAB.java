/*
 * Floating action button whose normal, pressed and ripple colors are resolved from the theme once,
 * in the constructor.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionButton;
import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloFAB extends FloatingActionButton {

    public RoloFAB(Context context, AttributeSet attr) {
        super(context, attr);
        applyTheme();
    }

    private void applyTheme() {
        Resources.Theme theme = getContext().getTheme();
        setColorNormal(ThemeColorResolver.getInstance().resolveColor("fab_color_normal", theme));
        setColorPressed(ThemeColorResolver.getInstance().resolveColor("fab_color_pressed", theme));
        // The ripple reuses fab_color_pressed, so the ripple and the pressed fill show the same
        // color.
        setColorRipple(ThemeColorResolver.getInstance().resolveColor("fab_color_pressed", theme));
    }
}
