/*
 * Floating action menu whose main button takes its normal, pressed and ripple colors from the
 * theme at construction, using the same keys as RoloFAB.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionMenu;
import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloFAM extends FloatingActionMenu {

    public RoloFAM(Context context, AttributeSet attr) {
        super(context, attr);
        applyTheme();
    }

    private void applyTheme() {
        Resources.Theme theme = getContext().getTheme();
        setMenuButtonColorNormal(ThemeColorResolver.getInstance().resolveColor("fab_color_normal", theme));
        setMenuButtonColorPressed(ThemeColorResolver.getInstance().resolveColor("fab_color_pressed", theme));
        // The ripple also uses fab_color_pressed, so pressing the menu button shows a single
        // color.
        setMenuButtonColorRipple(ThemeColorResolver.getInstance().resolveColor("fab_color_pressed", theme));
    }
}
