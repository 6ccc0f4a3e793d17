/*
 * Builds view backgrounds from theme colors. applyBackground picks a recipe by id, looks up named
 * colors through ThemeColorResolver for the context's theme, and sets the resulting drawable on
 * the view. Ripple recipes go through createRippleBackground. On Lollipop and later it wraps an
 * optional fill drawable in a RippleDrawable clipped by the mask from createShape; on older
 * versions it falls back to the flat pressed/normal colors of createStateBackground. Several
 * recipes also branch on the theme id held by ThemeSelection. Nothing is kept between calls, and
 * every call creates new drawables.
 */
package com.velsalin.rolo.themes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

import java.util.Arrays;

/**
 * Only static members; no instance state is ever used.
 */
public class ThemeBackgrounds {

    // Shape type 1 gives an oval mask, any other value a slightly rounded rectangle.
    private static Drawable createShape(int shapeType) {
        Drawable shape;
        switch (shapeType) {
            case 1:
                OvalShape ovalShape = new OvalShape();
                shape = new ShapeDrawable(ovalShape);
                break;
            default:
                // The eight floats are the x and y radius of each of the four corners, all 3
                // pixels; the null inner-rect arguments make the shape solid rather than a ring.
                float r[] = new float[8];
                Arrays.fill(r, 3 + 0.0f);
                RoundRectShape roundRectShape = new RoundRectShape(r, null, null);
                shape = new ShapeDrawable(roundRectShape);
        }
        return shape;
    }

    /**
     * On Lollipop and later normalColor is not used: the drawable argument supplies the resting
     * fill and the mask bounds the ripple. Before Lollipop, drawable and shapeType are ignored and
     * only the two colors matter.
     */
    private static Drawable createRippleBackground(int normalColor, int rippleColor, Drawable drawable, int shapeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable shape = createShape(shapeType);
            // Every listed state, including the empty catch-all set, maps to rippleColor, so the
            // ripple always uses that one color. A null content drawable, as in cases 0, 5 and 7
            // of applyBackground, leaves the view transparent apart from the ripple.
            return new RippleDrawable(
                    new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused},
                            new int[]{android.R.attr.state_activated},
                            new int[]{}
                    }, new int[]{rippleColor, rippleColor, rippleColor, rippleColor}),
                    drawable, shape);
        }
        // Pre-Lollipop path: pressed, focused and activated show rippleColor as a flat fill, and
        // any other state shows normalColor, with no shape or corner radius.
        return createStateBackground(normalColor, rippleColor);
    }

    private static StateListDrawable createStateBackground(int normalColor, int rippleColor) {
        int default_color = normalColor;
        int pressedColor = rippleColor;

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);


        GradientDrawable defaultC = new GradientDrawable();
        defaultC.setColor(default_color);

        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first entry whose state set matches. The empty set therefore
        // has to be added last; placed earlier, it would match every state and hide the pressed
        // color.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{android.R.attr.state_focused}, pressed);
        sld.addState(new int[]{android.R.attr.state_activated}, pressed);
        sld.addState(new int[]{}, defaultC);

        return sld;
    }

    /**
     * The id picks the recipe, and ids outside 0 to 16 leave the current background untouched.
     * shapeType sets the ripple mask for ripple recipes, except case 9, which always uses 0. rx is
     * used only by cases 2 and 16, as a corner radius in pixels.
     */
    public static void applyBackground(int id, Context context, View view, int shapeType, float rx) {
        Resources.Theme theme = context.getTheme();

        switch (id) {
            case 0:
                view.setBackground(createRippleBackground(Color.TRANSPARENT,
                        ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                        null, shapeType));
                // Making the view clickable lets it enter the pressed state that starts the
                // ripple; other cases leave clickability as the caller set it.
                view.setClickable(true);
                break;
            case 1:
                // The same color fills gd and serves as the pre-Lollipop normal color, so both API
                // paths look alike at rest.
                int bg_color = ThemeColorResolver.getInstance().resolveColor("call_log_tips_bg_color", theme);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(bg_color);

                view.setBackground(createRippleBackground(bg_color,
                        ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                        gd, shapeType));
                view.setClickable(true);
                break;
            case 2:
                int card_bg_color = ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
                GradientDrawable sd = new GradientDrawable();
                sd.setColor(card_bg_color);
                // The radius rounds only the fill. The ripple still follows the mask from
                // shapeType, so with shapeType 1 an oval ripple is drawn over a rounded card.
                sd.setCornerRadius(rx);
                view.setBackground(createRippleBackground(
                        card_bg_color,
                        ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                        sd, shapeType));
                break;
            case 3:
                // Accent-filled circle with no touch feedback.
                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                circle.getPaint().setColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));

                view.setBackground(circle);
                break;
            case 4:
                // Plain fill with no ripple, mask or radius.
                int bg_clr = ThemeColorResolver.getInstance().resolveColor("dialog_waring_card_bg_color", theme);
                GradientDrawable gd2 = new GradientDrawable();
                gd2.setColor(bg_clr);
                view.setBackground(gd2);
                break;
            case 5:
                // With theme id 11 this case gets a filled card with a ripple, and every other
                // theme gets a transparent ripple; case 7 has the same two results with the theme
                // condition reversed.
                if (ThemeSelection.getInstance().getThemeId() == 11) {
                    int bg_color2 = ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
                    GradientDrawable sd2 = new GradientDrawable();
                    sd2.setColor(bg_color2);

                    view.setBackground(createRippleBackground(
                            bg_color2,
                            ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                            sd2, shapeType));
                } else {
                    view.setBackground(createRippleBackground(Color.TRANSPARENT,
                            ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                            null, shapeType));
                }
                break;
            case 6:
                int bg_clr2 = ThemeColorResolver.getInstance().resolveColor("window_bg_color", theme);
                GradientDrawable windowDr = new GradientDrawable();
                windowDr.setColor(bg_clr2);
                view.setBackground(windowDr);
                break;
            case 7:
                if (ThemeSelection.getInstance().getThemeId() == 11) {
                    view.setBackground(createRippleBackground(Color.TRANSPARENT,
                            ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                            null, shapeType));
                } else {
                    int card_bg_color2 = ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
                    GradientDrawable gb2 = new GradientDrawable();
                    gb2.setColor(card_bg_color2);
                    view.setBackground(createRippleBackground(
                            card_bg_color2,
                            ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                            gb2, shapeType));
                }
                break;
            case 8:
                int tips_card_bg = ThemeColorResolver.getInstance().resolveColor("tips_bg_color", theme);
                GradientDrawable hintCardDrab = new GradientDrawable();
                hintCardDrab.setColor(tips_card_bg);
                // getDimension returns the dimension already converted to pixels, so the radius
                // scales with screen density.
                hintCardDrab.setCornerRadius(context.getResources().getDimension(R.dimen.rolo_hint_card_curve));
                view.setBackground(hintCardDrab);
                break;
            case 9:
                int card_bg_color3 = ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
                GradientDrawable sd3 = new GradientDrawable();
                sd3.setColor(card_bg_color3);
                sd3.setCornerRadius(context.getResources().getDimension(R.dimen.rolo_card_bg_radius));
                // Passing 0 rather than shapeType always gives the rounded-rectangle mask from
                // createShape.
                view.setBackground(createRippleBackground(
                        card_bg_color3,
                        ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                        sd3, 0));
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                int card_bg_color5;
                // With theme id 11, each quick-action id from 10 to 15 gets its own fixed color
                // resource. Other themes give all six the shared card color.
                if (ThemeSelection.getInstance().getThemeId() == 11) {
                    if (id == 10) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_share);
                    } else if (id == 11) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_note);
                    } else if (id == 12) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_reminder);
                    } else if (id == 13) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_sms);
                    } else if (id == 14) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_call);
                    } else if (id == 15) {
                        card_bg_color5 = Utilities.getColor2(R.color.quick_action_bg_note_rem);
                    } else {
                        card_bg_color5 = 0;
                    }
                } else {
                    card_bg_color5 = ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
                }

                GradientDrawable sd5 = new GradientDrawable();
                sd5.setColor(card_bg_color5);
                view.setBackground(createRippleBackground(
                        card_bg_color5,
                        ThemeColorResolver.getInstance().resolveColor("card_ripple_color", theme),
                        sd5, shapeType));
                break;
            case 16:
                GradientDrawable sd6 = new GradientDrawable();
                // Fixed color resource, not resolved through the theme, so it stays the same when
                // the theme changes.
                sd6.setColor(Utilities.getColor2(R.color.thumbnail_download_bg));
                sd6.setCornerRadius(rx);
                view.setBackground(sd6);
                break;
            default:
                break;
        }
    }
}
