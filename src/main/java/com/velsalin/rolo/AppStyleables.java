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

        /** RoloCard: 0 colour, 1 style, 2 corner curve. */
        public static final int[] RoloCard = {
                R.attr.roloCardColor, R.attr.roloCardStyle, R.attr.roloCardCurve
        };
        /** RoloTextView: 0 text colour type. */
        public static final int[] RoloTextView = {R.attr.roloTextColorType};
        /** RoloDivider: 0 style. */
        public static final int[] RoloDivider = {R.attr.roloDividerStyle};
        /** RoloLinearCard: 0 corner curve, 1 colour, 2 style. */
        public static final int[] RoloLinearCard = {
                R.attr.roloLinearCardCurve, R.attr.roloLinearCardColor, R.attr.roloLinearCardStyle
        };
        /** RoloFrameCard: 0 corner curve, 1 colour, 2 style. */
        public static final int[] RoloFrameCard = {
                R.attr.roloFrameCardCurve, R.attr.roloFrameCardColor, R.attr.roloFrameCardStyle
        };
        /** RoloCheckBox: 0 style. */
        public static final int[] RoloCheckBox = {R.attr.roloCheckBoxStyle};
        /** RoloRadioButton: 0 text colour type. */
        public static final int[] RoloRadioButton = {R.attr.roloRadioButtonTextColor};
        /** RoloShadow: 0 shadow type. */
        public static final int[] RoloShadow = {R.attr.roloShadowType};
    }
}
