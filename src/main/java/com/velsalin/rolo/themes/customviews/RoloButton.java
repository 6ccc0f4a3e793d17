/*
 * Builds a clickable themed button as a LinearLayout holding one centered TextView label. The
 * constructor runs applyAttributes, which resolves theme colors through ThemeColorResolver, reads
 * the label text, a style number, all-caps and a color from the RoloButton styleable, and picks
 * one of eight background treatments by style. Backgrounds come from createRippleBackground, which
 * returns a RippleDrawable on API 21 and newer and a pressed-state StateListDrawable from
 * createStateBackground on older versions. The public setters work on the label that
 * applyAttributes creates, so they rely on the constructor having run.
 */
package com.velsalin.rolo.themes.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.AppStyleables;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.Arrays;

public class RoloButton extends LinearLayout {

    /**
     * The only child view; created and added in applyAttributes, then read or restyled by getText,
     * setText, setAllCaps, setLoading, setPadding and setButtonTextColorForConnectStatus.
     */
    private TextView label;

    public RoloButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    /**
     * On API 21+ the ripple is drawn over drawable and clipped by the rounded mask from
     * getRippleMask; drawable may be null for the transparent styles, and color is not used on
     * this path. Below API 21 drawable is not used, and createStateBackground builds plain fills
     * from color and rippleColor instead.
     */
    private static Drawable createRippleBackground(
            int color, int rippleColor, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable mask = getRippleMask();
            // All four state specs map to rippleColor, so the ripple has one color whatever the
            // state; the empty spec in last place matches any state not listed above it.
            ColorStateList colours = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused},
                            new int[]{android.R.attr.state_activated},
                            new int[]{}
                    },
                    new int[]{
                            rippleColor,
                            rippleColor,
                            rippleColor,
                            rippleColor
                    }
            );
            return new RippleDrawable(colours, drawable, mask);
        } else {
            return createStateBackground(color, rippleColor);
        }
    }

    /**
     * Public static helper that builds the same filled, connect-curve ripple drawable that
     * setBackgroundForConnectionType applies to a button, so callers can use it on other views.
     */
    public static Drawable createButtonBackground(Context context, int color) {
        Resources.Theme theme = context.getTheme();

        int rippleColor = ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme);

        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(context.getResources().getDimension(R.dimen.rolo_button_connect_curve));

        Drawable background = createRippleBackground(color, rippleColor, backgroundShape);
        return background;
    }

    /**
     * Fallback below API 21: the pressed, focused and activated states show a rolo_button_curve
     * fill of pressedColor, and every other state shows a fill of normalColor.
     */
    private static StateListDrawable createStateBackground(int normalColor, int pressedColor) {
        GradientDrawable coloredDrawable = new GradientDrawable();
        coloredDrawable.setColor(pressedColor);
        coloredDrawable.setCornerRadius(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.rolo_button_curve));

        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setColor(normalColor);
        backgroundShape.setCornerRadius(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.rolo_button_curve));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, coloredDrawable);
        drawable.addState(new int[]{android.R.attr.state_focused}, coloredDrawable);
        drawable.addState(new int[]{android.R.attr.state_activated}, coloredDrawable);
        // StateListDrawable uses the first spec that matches, so the empty catch-all must be added
        // last; placed earlier, it would hide the pressed, focused and activated entries.
        drawable.addState(new int[]{}, backgroundShape);
        return drawable;
    }

    private void applyAttributes(AttributeSet attrs) {
        Resources.Theme theme = getContext().getTheme();

        // defaultColor is used only for the style 7 stroke and success_color only by style 6,
        // while rippleColor is shared by every style the switch handles.
        int defaultColor = ThemeColorResolver.getInstance().resolveColor("colorGray", theme);
        int defaultAccentColor = ThemeColorResolver.getInstance().resolveColor("colorAccent", theme);
        int rippleColor = ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme);
        int success_color = ThemeColorResolver.getInstance().resolveColor("success_color", theme);

        // The label is created before the attributes are read because the text attribute is
        // written straight into it inside the try block.
        label = new TextView(getContext());
        Typeface typeface = Typeface.create(getContext().getString(R.string.font_fontFamily_medium), Typeface.NORMAL);
        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.rolo_button_text_size));

        // The TypedArray indices are positions in the RoloButton styleable array: 0 color, 1 text,
        // 2 style, 3 allCaps.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                AppStyleables.StyleableAttrs.RoloButton,
                0, 0);
        int style;
        boolean allCaps;
        int color;

        // When no attributes are set, the defaults give style 0, no all-caps, the theme accent
        // color and a null label text.
        try {
            label.setText(ta.getString(1));
            style = ta.getInteger(2, 0);
            allCaps = ta.getBoolean(3, false);
            color = ta.getColor(0, defaultAccentColor);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws; the values are
            // copied to locals first because ta must not be read after recycle.
            ta.recycle();
        }

        // Style picks the look: 0 filled with color, 1 ripple only, 2 outline in color, 3 white
        // fill, 4 error fill, 5 connect fill, 6 outline in success_color, 7 outline in
        // defaultColor with text in color. Any other number sets no background and leaves the
        // label's text color unchanged.
        switch (style) {
            case 0: {
                GradientDrawable backgroundShape = new GradientDrawable();
                backgroundShape.setColor(color);
                backgroundShape.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));

                setBackground(createRippleBackground(color, rippleColor, backgroundShape));
                label.setTextColor(ThemeColorResolver.getInstance().resolveColor("button_text_color", theme));

                // setElevation exists only from API 21, hence the guard; the filled styles 0, 3, 4
                // and 5 get elevation, while the ripple-only and outline styles do not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setElevation(getContext().getResources().getDimension(R.dimen.rolo_button_elevation));
            }
            break;

            case 1: {
                // With a transparent normal color, the fallback below API 21 stays see-through
                // except while the button is pressed, focused or activated.
                setBackground(createRippleBackground(Color.TRANSPARENT, rippleColor, null));
                label.setTextColor(color);
            }
            break;

            case 2: {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke((int) getContext().getResources().getDimension(R.dimen.rolo_button_stroke), color);
                drawable.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));
                // The ripple layer comes first and the stroke second, so the outline is drawn on
                // top of the ripple.
                Drawable[] layers = new Drawable[2];
                layers[0] = createRippleBackground(Color.TRANSPARENT, rippleColor, null);
                layers[1] = drawable;
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                setBackground(layerDrawable);
                label.setTextColor(color);
            }
            break;

            case 3: {
                GradientDrawable backgroundShape = new GradientDrawable();
                // Style 3 ignores the color attribute for the fill and uses it only for the text
                // color.
                backgroundShape.setColor(getContext().getResources().getColor(R.color.white));
                backgroundShape.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));
                setBackground(createRippleBackground(getContext().getResources().getColor(R.color.white), rippleColor, backgroundShape));

                label.setTextColor(color);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setElevation(getContext().getResources().getDimension(R.dimen.rolo_button_elevation));
            }
            break;

            case 4: {
                int errorColor = Utilities.getColor2(R.color.error_colorv3);
                GradientDrawable backgroundShape = new GradientDrawable();
                backgroundShape.setColor(errorColor);
                backgroundShape.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));

                setBackground(createRippleBackground(errorColor, rippleColor, backgroundShape));
                label.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setElevation(getContext().getResources().getDimension(R.dimen.rolo_button_elevation));
            }
            break;

            case 5: {
                int connect_color = Utilities.getColor2(R.color.connect_color_connect);
                GradientDrawable backgroundShape = new GradientDrawable();
                backgroundShape.setColor(connect_color);
                // Style 5 is the only style that uses rolo_button_connect_curve, matching
                // createButtonBackground and setBackgroundForConnectionType.
                backgroundShape.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_connect_curve));

                setBackground(createRippleBackground(connect_color, rippleColor, backgroundShape));
                label.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setElevation(getContext().getResources().getDimension(R.dimen.rolo_button_elevation));
            }
            break;

            case 6: {
                // Outline stroke over a transparent ripple background
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke((int) getContext().getResources().getDimension(R.dimen.rolo_button_stroke), success_color);
                drawable.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));
                Drawable[] layers = new Drawable[2];
                layers[0] = createRippleBackground(Color.TRANSPARENT, rippleColor, null);
                layers[1] = drawable;
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                setBackground(layerDrawable);
                label.setTextColor(success_color);
            }
            break;

            case 7: {
                // Outline stroke over a transparent ripple background
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke((int) getContext().getResources().getDimension(R.dimen.rolo_button_stroke), defaultColor);
                drawable.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_curve));
                Drawable[] layers = new Drawable[2];
                layers[0] = createRippleBackground(Color.TRANSPARENT, rippleColor, null);
                layers[1] = drawable;
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                setBackground(layerDrawable);

                label.setTextColor(color);
            }
            break;
        }

        // Applied after the switch, so every style, including unhandled numbers, takes the allCaps
        // attribute.
        label.setAllCaps(allCaps);

        // The layout itself is clickable, so its background states react to touches anywhere on
        // the button and not only on the label.
        setClickable(true);
        label.setGravity(Gravity.CENTER);
        // The label's height is fixed at rolo_button_height and its width wraps the text, so a
        // wrap-content button is the text width plus two med_margin widths.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) getContext().getResources().getDimension(R.dimen.rolo_button_height));
        int margin = (int)getContext().getResources().getDimension(R.dimen.med_margin);
        params.setMargins(margin,0,margin,0);
        addView(label, params);
    }

    /**
     * Rounds every corner by 3 pixels: RoundRectShape takes eight radii, an x and y pair per
     * corner, and null inner arguments give a solid shape whose outline clips the ripple.
     */
    private static Drawable getRippleMask() {
        float[] maskOuterRadii = new float[8];
        Arrays.fill(maskOuterRadii, 3);
        RoundRectShape shape = new RoundRectShape(maskOuterRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        return shapeDrawable;
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the button keeps its size while
     * loading; disabling blocks clicks until setLoading(false) is called.
     */
    public void setLoading(boolean isLoading) {
        label.setVisibility(isLoading ? INVISIBLE : VISIBLE);
        setEnabled(!isLoading);
    }

    public CharSequence getText() {
        return label.getText();
    }

    public void setAllCaps(boolean allCaps) {
        label.setAllCaps(allCaps);
    }

    /**
     * Replaces the background that applyAttributes chose with a filled ripple background of color
     * using the connect corner radius; elevation and text color are left as they were.
     */
    public void setBackgroundForConnectionType(int color) {
        Resources.Theme theme = getContext().getTheme();
        int rippleColor = ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme);

        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(getContext().getResources().getDimension(R.dimen.rolo_button_connect_curve));

        setBackground(RoloButton.createRippleBackground(color, rippleColor, backgroundShape));
    }

    /**
     * Connected gives white text on a light theme and gray on a dark one; not connected gives
     * white in either theme.
     */
    public void setButtonTextColorForConnectStatus(boolean isConnected) {
        if (isConnected) {
            if (ThemeHelper.isLightTheme())
                label.setTextColor(Color.WHITE);
            else
                label.setTextColor(Color.GRAY);
        } else {
            label.setTextColor(Color.WHITE);
        }
    }

    /**
     * Does not pad the container: the four values become margins on the label, and the label's
     * height changes from the fixed rolo_button_height to WRAP_CONTENT. The label's LayoutParams
     * are cast and changed in place, so the label must already have been added in applyAttributes.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        LayoutParams layoutParams = (LayoutParams)label.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        layoutParams.height = LayoutParams.WRAP_CONTENT;
    }

    /**
     * Shows the given String as it is; it is not looked up as a resource.
     */
    public void setText(String buttonStringId) {
        label.setText(buttonStringId);
    }
}
