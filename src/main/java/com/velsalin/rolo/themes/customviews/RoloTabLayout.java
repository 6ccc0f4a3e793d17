/*
 * TabLayout that sets its background, its tab text colors and its selection indicator from theme
 * colors, once, when constructed.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloTabLayout extends TabLayout {

    public RoloTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    private void applyTheme() {
        setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("tab_bg_color", this.getContext().getTheme()));
        // setTabTextColors takes the unselected color first and the selected color second, so
        // tab_text_color applies to unselected tabs.
        setTabTextColors(ThemeColorResolver.getInstance().resolveColor("tab_text_color", this.getContext().getTheme()), ThemeColorResolver.getInstance().resolveColor("tab_selected_text_color", this.getContext().getTheme()));
        setSelectedTabIndicatorColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", this.getContext().getTheme()));
    }
}
