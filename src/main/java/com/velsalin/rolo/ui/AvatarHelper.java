/*
 * Builds the background shape and centre content of contact avatars and badges. Each setter
 * creates a new GradientDrawable, attaches it as the layout's background and fills it with a
 * colour. It then sets the TextView to a count, to the upper-cased first character of a name, or
 * to a one-character span that draws an icon. Most fill colours go through avatarBackgroundColor:
 * under theme id 11 they come from the shared static palette, otherwise from a theme attribute
 * resolved against the TextView's theme. The setters differ in corner radius, placeholder icon
 * size, stroke and whether the theme is consulted.
 */
package com.velsalin.rolo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.ui.colors.ColorPalette;
import com.velsalin.rolo.util.Utilities;

public class AvatarHelper {

    /**
     * palette shared by every static method here; colorOf and the theme-11 branches read it, and
     * nothing in this class reassigns it
     */
    private static ColorPalette colors = ColorPalette.defaultPalette;

    /**
     * maps a key to its palette colour; the methods below pass "Default" when they have no key
     */
    public static int colorOf(String key) {
        return colors.colorFor(key);
    }
    /**
     * under any theme id other than 11 the key is ignored and the result depends only on the
     * passed theme
     */
    public static int cardBackgroundColor(String key,Resources.Theme theme) {
        int themeId= ThemeSelection.getInstance().getThemeId();

        // theme 11 takes its colours from the palette, the others from the theme
        if(themeId==11) {
            return colors.darkColorFor(key);
        } else {
            return ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
        }
    }

    /**
     * count badge: a rounded shape in the badge colour, outlined with a border stroke, with the
     * count as plain text, e.g. count 3 shows "3"
     */
    public static void setBadge(Context context, RelativeLayout avatarLayout, TextView avatarLetter, int count) {
        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.rs_badge_corner_radius));
        // the shape is attached before its colour and stroke are set; the layout holds this same
        // drawable object, so the later calls still change what is drawn
        avatarLayout.setBackground(shape);

        int color= ContextCompat.getColor(context, R.color.ro_badge_bg);
        shape.setColor(color);
        // getDimension gives pixels as a float, and the cast truncates toward zero for setStroke's
        // int width
        int thickness=(int)context.getResources().getDimension(R.dimen.badge_stroke_width);

        int strokeColor=ContextCompat.getColor(context,R.color.profile_image_outer_border);
        shape.setStroke(thickness,strokeColor);
        avatarLetter.setText(String.valueOf(count));
    }

    /**
     * fills the avatar with the avatarBackgroundColor result for colorKey and shows the drawable
     * whose resource id is number instead of a letter
     */
    public static void setAvatarWithIcon(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String colorKey, int number) {

        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.avatar_radius));
        avatarLayout.setBackground(shape);
        // colour is resolved against the TextView's own theme, not against the passed context's
        shape.setColor(AvatarHelper.avatarBackgroundColor(colorKey,avatarLetter.getContext().getTheme()));
        Drawable icon = Utilities.getDrawableCompat(context, number);
        // ImageSpan sizes itself from the drawable's bounds, so without setBounds the icon would
        // take no space; here it is 30dp square
        icon.setBounds(0, 0, Utilities.dpToPixels(context,30), Utilities.dpToPixels(context,30));
        // the single space is the character the span draws over; EXCLUSIVE_EXCLUSIVE keeps the
        // span from growing if text is inserted at either end
        SpannableString ss = new SpannableString(" ");
        ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        avatarLetter.setText(ss);

    }


    /**
     * letter avatar with the standard radius, falling back to a 23dp unknown-contact icon when
     * there is no name or the trimmed name starts with a digit or '+', e.g. " alice" shows "A"
     * while "+123" shows the icon
     */
    public static void setAvatarInitial(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String name, String color) {

        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius( context.getResources().getDimension(R.dimen.avatar_radius));
        avatarLayout.setBackground( shape );

        // '|' stands for a missing name
        char first= !Utilities.isEmpty2(name) ?name.trim().charAt(0): '|';
        shape.setColor(AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme()));
        // '|' itself passes isNameChar, so it has to be excluded here for a missing name to reach
        // the icon
        if ( isNameChar(first) && first != '|' ) {
            // upper-casing is done on a one-character String using the default locale
            avatarLetter.setText(String.valueOf(first).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,23), Utilities.dpToPixels(context,23));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }
    }

    /**
     * same letter-or-icon logic with a caller-given radius in pixels, no stroke, and a fill taken
     * from the palette under every theme, using "Default" when color is empty
     */
    public static void setAvatarInitialRadius(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String name, String color,float radiusinpx) {

        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius( (float)radiusinpx);
        avatarLayout.setBackground( shape );

        char first= !Utilities.isEmpty2(name) ?name.trim().charAt(0): '|';
        if(Utilities.isEmpty2(color)) {
            shape.setColor(AvatarHelper.colorOf("Default"));
        } else {
            shape.setColor(AvatarHelper.colorOf(color));
        }

        if ( isNameChar(first) && first != '|' ) {
            avatarLetter.setText(String.valueOf(first).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,(int)radiusinpx), Utilities.dpToPixels(context,(int)radiusinpx));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }
    }

    /**
     * letter-or-icon avatar with a caller-given pixel radius and a border stroke; foraudio forces
     * the palette colour whatever the theme, otherwise avatarBackgroundColor decides
     */
    public static void setAvatarInitialThemed(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String name, String color,float radiusinpx,boolean foraudio) {

        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius( (float)radiusinpx);
        avatarLayout.setBackground( shape );

        char first= !Utilities.isEmpty2(name) ? name.trim().charAt(0): '|';

        if(foraudio) {

            if(Utilities.isEmpty2(color)) {
                shape.setColor(AvatarHelper.colorOf("Default"));
            } else {
                shape.setColor(AvatarHelper.colorOf(color));
            }
        } else {
            int bgColor= AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme());
            shape.setColor(bgColor);
        }
        // the stroke is added in both branches after the fill, its width from a dimension
        // truncated to whole pixels
        int strokeColor=ContextCompat.getColor(context, R.color.profile_image_outer_border);
        shape.setStroke((int)context.getResources().getDimension(R.dimen.bubble_stroke_width),strokeColor);

        if ( isNameChar(first) && first != '|' ) {
            avatarLetter.setText(String.valueOf(first).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,23), Utilities.dpToPixels(context,23));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }
    }

    // digits and '+' mean the text is a phone number rather than a name
    private static boolean isNameChar(char c) {
        // anything that is not '0'..'9' and not '+' counts as a name character, so 'a', '#' and
        // '|' return true while '7' and '+' return false
        if ((c < '0' || c > '9') && c != '+') {
            return true;
        }
        return false;
    }


    /**
     * returns the theme's card_bg_color whatever the key or the selected theme id
     */
    public static int cardBackgroundColorForTheme(String key,Resources.Theme theme) {
        ThemeSelection.getInstance().getThemeId();
        return ThemeColorResolver.getInstance().resolveColor("card_bg_color", theme);
    }


    /**
     * sets no corner radius, so GradientDrawable keeps square corners, and always shows the
     * upper-cased first character, never the placeholder icon
     */
    public static void setAvatarLetter(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String nameString, String color) {

        GradientDrawable shape=new GradientDrawable();
        avatarLayout.setBackground(shape);

        char firstLetter = !Utilities.isEmpty2(nameString) ? nameString.trim().charAt(0) : '|';

        int colorD=AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme());
        shape.setColor(colorD);
        avatarLetter.setText(String.valueOf(firstLetter).toUpperCase());
    }




    /**
     * fill rule for most avatars: under theme 11 the palette colour for color, or for "Default"
     * when color is empty; under every other theme the avatar_bg_color attribute of theme, with
     * color ignored
     */
    private static int avatarBackgroundColor(String color,Resources.Theme theme) {

        int themeId= ThemeSelection.getInstance().getThemeId();

        if(themeId==11) {
            if(!com.velsalin.rolo.util.Utilities.isEmpty2(color)) {
                return colorOf(color);
            } else {
                return colorOf("Default");
            }
        } else {
            return ThemeColorResolver.getInstance().resolveColor("avatar_bg_color", theme);
        }
    }


    /**
     * large profile-detail avatar with its own radius dimension and a 60dp placeholder icon,
     * otherwise the same logic as setAvatarInitial
     */
    public static void setProfileDetailAvatar(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String nameString, String color) {

        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.prof_detail_avatar_radius));
        avatarLayout.setBackground(shape);

        char firstLetter = !Utilities.isEmpty2(nameString) ? nameString.trim().charAt(0) : '|';

        shape.setColor(avatarBackgroundColor(color,avatarLetter.getContext().getTheme()));

        if ( isNameChar(firstLetter) && firstLetter != '|' ) {
            avatarLetter.setText(String.valueOf(firstLetter).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,60), Utilities.dpToPixels(context,60));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }

    }

    /**
     * radius 0 gives sharp corners; same colour rule and 60dp placeholder icon as
     * setProfileDetailAvatar
     */
    public static void setAvatarSquare(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String nameString, String color) {

        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(0);
        avatarLayout.setBackground(shape);

        char firstLetter = !Utilities.isEmpty2(nameString) ? nameString.trim().charAt(0) : '|';

        shape.setColor(AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme()));

        if ( isNameChar(firstLetter) && firstLetter != '|' ) {
            avatarLetter.setText(String.valueOf(firstLetter).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,60), Utilities.dpToPixels(context,60));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }

    }

    /**
     * small variant with the standard avatar radius and a 19dp placeholder icon
     */
    public static void setAvatarSmall(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String nameString, String color) {



        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.avatar_radius));
        avatarLayout.setBackground(shape);

        char firstLetter = !Utilities.isEmpty2(nameString) ? nameString.trim().charAt(0) : '|';
        shape.setColor(AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme()));

        if ( isNameChar(firstLetter) && firstLetter != '|' ) {
            avatarLetter.setText(String.valueOf(firstLetter).toUpperCase());
        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,19), Utilities.dpToPixels(context,19));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }

    }


    /**
     * like setAvatarSmall but with the avatar_radiusv2 corner radius
     */
    public static void setAvatarV2(Context context, RelativeLayout avatarLayout, TextView avatarLetter, String nameString, String color) {



        GradientDrawable shape=new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.avatar_radiusv2));
        avatarLayout.setBackground(shape);

        char firstLetter = !Utilities.isEmpty2(nameString) ? nameString.trim().charAt(0) : '|';

        shape.setColor(AvatarHelper.avatarBackgroundColor(color,avatarLetter.getContext().getTheme()));

        if ( isNameChar(firstLetter) && firstLetter != '|' ) {
            avatarLetter.setText(String.valueOf(firstLetter).toUpperCase());

        }
        else {
            Drawable icon = Utilities.getDrawableCompat(context, R.drawable.unknown_contact);
            icon.setBounds(0, 0, Utilities.dpToPixels(context,19), Utilities.dpToPixels(context,19));
            SpannableString ss = new SpannableString(" ");
            ss.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            avatarLetter.setText(ss);

        }

    }

}
