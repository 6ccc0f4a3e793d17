/*
 * View whose background is filled once, at construction, with the theme color resolved for
 * loading_content_color.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsalin.rolo.themes.ThemeColorResolver;

public class RoloLoadingContentView extends View {

    public RoloLoadingContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int bgColor = ThemeColorResolver.getInstance().resolveColor("loading_content_color", context.getTheme());
        setBackgroundColor(bgColor);
    }
}
