package com.velsalin.rolo;

/**
 * The XML attribute sets of the app's themed views, read with obtainStyledAttributes: each array
 * lists a view's attributes in the order (ascending ids) the view reads them by index.
 */
public final class AppStyleables {

    /** One attribute set per themed view. */
    public static final class StyleableAttrs {
        /** RoloButton: 0 colour, 1 text, 2 type (background style), 3 all caps. */
        public static final int[] RoloButton = {
                R.attr.roloButtonColor, R.attr.roloButtonText, R.attr.roloButtonType, R.attr.roloButtonUpperCase
        };
    }
}
