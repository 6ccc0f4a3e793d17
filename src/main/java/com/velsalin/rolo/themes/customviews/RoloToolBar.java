package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloToolBar  extends Toolbar {

    public RoloToolBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        applyToolbarColor();
    }

    private void applyToolbarColor() {
        setBackgroundColor(ThemeColorResolver
                .getInstance()
                .resolveColor("toolbar_color",getContext().getTheme()));
    }
}
