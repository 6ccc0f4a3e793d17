/*
 * Styles views, dialogs and activities according to the theme id held by ThemeSelection.
 * applyActivityTheme and applyRoloscopeTheme first refresh that id from the "theme_type"
 * preference, forcing 11 (the light styles) unless premium or referral free premium is active,
 * then set the matching style. Most other methods read the id without refreshing it, so they
 * reflect whatever the last refresh stored. Colours come from ThemeColorResolver by name or from
 * theme attributes resolved through TypedValue, and are painted onto GradientDrawable shapes that
 * are loaded from resources or created fresh when loading returns null. Theme 900 adds a light or
 * dark base chosen by a separate preference and a wallpaper image kept in a private app file,
 * written by saveWallpaper and decoded by loadWallpaperBitmap.
 */
package com.velsalin.rolo.themes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.util.Utilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ThemeHelper {

    /**
     * Preference key for the base style of theme 900; a stored 11, or no stored value, selects the
     * light variants and any other value the dark ones.
     */
    private static final String KEY_LOCAL_THEME_BASE = "local_wallpaper_base_theme";
    /**
     * Name of the private app file that saveWallpaper writes and loadWallpaperBitmap reads, so
     * both sides use the same file.
     */
    private static String wallpaperFileName = "theme_local_wallpaper.ser";

    /**
     * Copies the theme's windowBackground onto the view: a colour-typed value becomes a solid
     * colour, and any other type is treated as a drawable resource id.
     */
    public static void applyDefaultBackground(View view) {
        Resources.Theme theme = view.getContext().getTheme();

        TypedValue typedValue = new TypedValue();
        // The true flag follows references, so an attribute pointing at a colour resource resolves
        // to the final colour type rather than to a reference.
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            view.setBackgroundColor(typedValue.data);
        } else {
            view.setBackground(Utilities.getDrawableCompat(view.getContext(), typedValue.resourceId));
        }
    }

    /**
     * Builds a new outlined rounded shape on each call, stroked in divider_color with the
     * profile-update radius and no fill colour set.
     */
    public static Drawable getTabDrawable(Context context, Resources.Theme theme) {
        GradientDrawable shape =  new GradientDrawable();

        // getDimension returns pixels as a float; the int cast truncates, so for example 1.5
        // becomes 1.
        shape.setStroke((int)context.getResources().getDimension(R.dimen.rolo_button_stroke), ThemeColorResolver.getInstance().resolveColor("divider_color", theme));
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.home_tab_prof_update_radius));
        return shape;
    }

    /**
     * Same outline as getTabDrawable, but stroked in colorAccent with the button curve radius.
     */
    public static Drawable getButtonDrawable(Context context, Resources.Theme theme) {
        GradientDrawable shape =  new GradientDrawable();
        shape.setStroke((int)context.getResources().getDimension(R.dimen.rolo_button_stroke), ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.rolo_button_curve));
        return shape;
    }

    /**
     * Filled variant: a colorAccent fill inside a divider_color stroke, using the tab radius.
     */
    public static Drawable getAlertButtonDrawable(Context context, Resources.Theme theme) {
        GradientDrawable shape =  (GradientDrawable) new GradientDrawable();
        shape.setStroke((int)context.getResources().getDimension(R.dimen.rolo_button_stroke), ThemeColorResolver.getInstance().resolveColor("divider_color", theme));
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.home_tab_prof_update_radius));
        shape.setColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));
        return shape;
    }

    /**
     * Vertical two-colour gradient from shadow_start_color to shadow_end_color; top=true puts the
     * start colour on the top edge, and false puts it on the bottom edge.
     */
    public static Drawable getShadowDrawable(Context context, boolean top) {
        Resources.Theme theme = context.getTheme();

        GradientDrawable shape =  new GradientDrawable();
        if(top)
            shape.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        else
            shape.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);

        shape.setColors(new int[] {ThemeColorResolver.getInstance().resolveColor("shadow_start_color", theme),
                ThemeColorResolver.getInstance().resolveColor("shadow_end_color", theme)});
        return shape;
    }

    public static Drawable getDividerDrawable(Context context) {
        // Loads the divider line shape and recolours it; when the resource comes back null, a
        // plain new shape is coloured instead, so the result is never null.
        GradientDrawable drawable = (GradientDrawable) Utilities.getDrawableCompat(context, R.drawable.lt_line_divider);
        if(drawable == null)
            drawable = new GradientDrawable();

        drawable.setColor(ThemeColorResolver.getInstance().resolveColor("divider_color", context.getTheme()));
        return drawable;
    }

    /**
     * The radius is read through the application context, so only a theme is needed and no view or
     * context.
     */
    public static Drawable getAvatarDrawable(Resources.Theme theme) {
        GradientDrawable shape =  new GradientDrawable();

        shape.setColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));
        shape.setCornerRadius(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.avatar_radius));
        return shape;
    }

    /**
     * Online is blue_primary_color on every theme; offline is add_network on light themes (11, or
     * 900 on a light base) and white otherwise.
     */
    public static int getPrimaryColor(boolean online) {
        if(isLightTheme()) {
            if(online)
                return Utilities.getColor2(R.color.blue_primary_color);
            else {
                return Utilities.getColor2(R.color.add_network);
            }
        } else {
            if(online) {
                return Utilities.getColor2(R.color.blue_primary_color);
            } else
                return Utilities.getColor2(R.color.white);
        }
    }

    /**
     * Both callers fill the badge with getPrimaryColor(online), so the stroke matches the fill and
     * uses the badge stroke width.
     */
    private static void applyBadgeStroke(boolean online, GradientDrawable badgeImage, Context context) {
        int color = getPrimaryColor(online);
        badgeImage.setStroke((int)context.getResources().getDimension(R.dimen.rolo_badge_stroke), color);
    }

    /**
     * The drawable argument is the resource id of a GradientDrawable shape; its fill is replaced
     * with colorAccent from the view's theme.
     */
    public static void applyAccentBackground(View view, int drawable) {
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(view.getContext(), drawable);
        int color = ThemeColorResolver.getInstance().resolveColor("colorAccent", view.getContext().getTheme());
        if(badgeImage == null)
            badgeImage = new GradientDrawable();

        badgeImage.setColor(color);
        view.setBackground(badgeImage);
    }

    /**
     * Updated profiles get the v2 shape in rolo_tag_border_color; others get the older shape,
     * white on light themes and the tag border colour otherwise.
     */
    public static void applyContactImageBackground(View view, boolean updatedProfile) {
        GradientDrawable badgeImage = null;
        int color = 0;

        if(updatedProfile) {
            badgeImage = (GradientDrawable) Utilities.getDrawableCompat(view.getContext(), R.drawable.contact_image_bg_v2);
            color = ThemeColorResolver.getInstance().resolveColor("rolo_tag_border_color", view.getContext().getTheme());
        } else {
            badgeImage = (GradientDrawable) Utilities.getDrawableCompat(view.getContext(), R.drawable.contact_image_bg);
            if(isLightTheme())
                color = Utilities.getColor2(R.color.white);
            else
                color = ThemeColorResolver.getInstance().resolveColor("rolo_tag_border_color", view.getContext().getTheme());
        }

        // The fallback keeps setColor from failing on null and still shows the chosen colour on a
        // plain shape.
        if(badgeImage == null)
            badgeImage = new GradientDrawable();

        badgeImage.setColor(color);
        view.setBackground(badgeImage);
    }

    /**
     * Fill and stroke both follow getPrimaryColor(online); this differs from
     * applyOfflineStatusBackground only in using the v2 shape resource.
     */
    public static void applyOnlineStatusBackground(View view, boolean online) {
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(view.getContext(), R.drawable.contact_online_color_v2);
        int color = getPrimaryColor(online);
        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);
        applyBadgeStroke(online, badgeImage, view.getContext());
        view.setBackground(badgeImage);
    }

    /**
     * Uses the older online shape; the online flag still decides both fill and stroke through
     * getPrimaryColor.
     */
    public static void applyOfflineStatusBackground(View view, boolean online) {
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(view.getContext(), R.drawable.contact_online_color);

        int color = getPrimaryColor(online);
        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);
        applyBadgeStroke(online, badgeImage, view.getContext());
        view.setBackground(badgeImage);

    }

    /**
     * Badge fill and text colour come from the alert_badge keys, and a stroke of the badge stroke
     * width is added around the fill.
     */
    public static void applyToolbarBadge(TextView toolbarBadge) {
        Context context = toolbarBadge.getContext();
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(context, R.drawable.toolbar_badge_drawable);
        int color = ThemeColorResolver.getInstance().resolveColor("alert_badge_color", context.getTheme());

        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);
        // white stroke on the light theme, toolbar colour otherwise
        int stroke = -1;
        // As an ARGB int, -1 is opaque white; it is kept only for id 11, so every other id,
        // including 900 on a light base, takes toolbar_color.
        if(ThemeSelection.getInstance().getThemeId() != 11)
            stroke = ThemeColorResolver.getInstance().resolveColor("toolbar_color", context.getTheme());

        badgeImage.setStroke((int)context.getResources().getDimension(R.dimen.rolo_badge_stroke), stroke);

        toolbarBadge.setBackground(badgeImage);
        toolbarBadge.setTextColor(ThemeColorResolver.getInstance().resolveColor("alert_badge_text_color", context.getTheme()));
    }

    /**
     * Fills bg_badge_drawable with alert_badge_color and sets the text to alert_badge_text_color,
     * with no stroke.
     */
    public static void applyAlertBadge(TextView alertBadge) {
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(alertBadge.getContext(), R.drawable.bg_badge_drawable);
        int color = ThemeColorResolver.getInstance().resolveColor("alert_badge_color", alertBadge.getContext().getTheme());
        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);
        alertBadge.setBackground(badgeImage);
        alertBadge.setTextColor(ThemeColorResolver.getInstance().resolveColor("alert_badge_text_color", alertBadge.getContext().getTheme()));
    }

    /**
     * Identical to applyAlertBadge except that it uses the info_badge colour keys.
     */
    public static void applyInfoBadge(TextView alertBadge) {
        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(alertBadge.getContext(), R.drawable.bg_badge_drawable);
        int color = ThemeColorResolver.getInstance().resolveColor("info_badge_color", alertBadge.getContext().getTheme());
        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);
        alertBadge.setBackground(badgeImage);
        alertBadge.setTextColor(ThemeColorResolver.getInstance().resolveColor("info_badge_text_color", alertBadge.getContext().getTheme()));
    }

    /**
     * New profiles get the import_status_tick_bg_color fill and others white; the stroke always
     * uses card_bg_color.
     */
    public static void applyImportStatusBackground(FrameLayout importStatus, boolean newProfile) {
        Context context = importStatus.getContext();
        int color = 0;

        GradientDrawable badgeImage = (GradientDrawable) Utilities.getDrawableCompat(context, R.drawable.profile_import_status_image);
        if(newProfile)
            color = ThemeColorResolver.getInstance().resolveColor("import_status_tick_bg_color", context.getTheme());
        else
            color = Utilities.getColor2(R.color.white);

        if(badgeImage == null)
            badgeImage = new GradientDrawable();
        badgeImage.setColor(color);

        int strokeColor = ThemeColorResolver.getInstance().resolveColor("card_bg_color", context.getTheme());

        badgeImage.setStroke((int)context.getResources().getDimension(R.dimen.rolo_badge_stroke), strokeColor);
        importStatus.setBackground(badgeImage);
    }

    /**
     * Sizes the dialog's window through sizeDialogWindow; if the dialog has no window yet, nothing
     * changes.
     */
    public static void applyDialogParams(Dialog dialog) {
        WindowManager mWindowManager = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
        Window window = dialog.getWindow();
        sizeDialogWindow(mWindowManager, window);
    }

    /**
     * Applies the same width, height and rounded theme background to the activity's own window.
     */
    public static void applyDialogSize(Activity activity) {
        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Window window = activity.getWindow();
        sizeDialogWindow(mWindowManager, window);
    }

    /**
     * Refreshes the theme id, then maps it to the Roloscope style set; like any setTheme call, it
     * only affects views inflated afterwards. Any id not listed leaves the activity's current
     * theme unchanged.
     */
    public static void applyRoloscopeTheme(Activity activity) {
        refreshThemeType();
        int theme = ThemeSelection.getInstance().getThemeId();
        if(theme == 11) {
            activity.setTheme(R.style.RoloscopeLightTheme);
        } else if(theme == 12) {
            activity.setTheme(R.style.RoloscopeDarkTheme);
        } else if(theme == 13) {
            activity.setTheme(R.style.RoloscopeBlueTheme);
        } else if(theme == 14) {
            activity.setTheme(R.style.RoloscopeMountainStarsTheme);
        } else if(theme == 15) {
            activity.setTheme(R.style.RoloscopeBlackTheme);
        } else if(theme == 900) {
            // For 900 only the light or dark base style is chosen here; no wallpaper image is
            // installed in this method.
            int baseTheme = AppPreferences.getInt(KEY_LOCAL_THEME_BASE, 11);
            if(baseTheme == 11)
                activity.setTheme(R.style.RoloscopeLightTheme);
            else
                activity.setTheme(R.style.RoloscopeDarkTheme);
        } else if(theme == 16) {
            activity.setTheme(R.style.RoloscopeGreenPatternTheme);
        } else if(theme == 17) {
            activity.setTheme(R.style.RoloscopePurplePinkGradientTheme);
        } else if(theme == 18) {
            activity.setTheme(R.style.RoloscopeGreenBlueGradientTheme);
        }
    }


    /**
     * Uses the same id mapping as applyRoloscopeTheme but with the App styles, and for 900 it also
     * installs the wallpaper.
     */
    public static void applyActivityTheme(Activity activity) {
        refreshThemeType();
        int theme = ThemeSelection.getInstance().getThemeId();

        if (theme == 11) {
            activity.setTheme(R.style.AppLightTheme);
        } else if (theme == 12) {
            activity.setTheme(R.style.AppDarkTheme);
        } else if (theme == 13) {
            activity.setTheme(R.style.AppBlueTheme);
        } else if (theme == 14) {
            activity.setTheme(R.style.AppMountainStarsTheme);
        } else if (theme == 15) {
            activity.setTheme(R.style.AppBlackTheme);
        } else if (theme == 900) {
            // local wallpaper theme: light or dark base, with the saved image as window background
            int baseTheme = AppPreferences.getInt(KEY_LOCAL_THEME_BASE, 11);
            if (baseTheme == 11)
                activity.setTheme(R.style.AppLocalWallpaperLightTheme);
            else
                activity.setTheme(R.style.AppLocalWallpaperDarkTheme);

            // The wallpaper is set on the window after setTheme; if decoding fails,
            // loadWallpaperBitmap returns null and the BitmapDrawable wraps null.
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(ApplicationNekt.getAppContext().getResources(), loadWallpaperBitmap()));

        } else if (theme == 16) {
            activity.setTheme(R.style.AppGreenPatternTheme);
        }  else if (theme == 17) {
            activity.setTheme(R.style.AppPurplePinkGradientTheme);
        } else if (theme == 18) {
            activity.setTheme(R.style.AppGreenBlueGradientTheme);
        }
    }

    /**
     * Sets the width to 85% of the display width and the height to wrap content, copies the other
     * attributes from the window, then applies the rounded theme background. Example: a 1080 px
     * wide display gives (int)(0.85 * 1080) = 918 px.
     */
    private static void sizeDialogWindow(WindowManager windowManager, Window window) {
        try {
            // get the screen dimensions
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point screenDimensions = new Point();
            defaultDisplay.getSize(screenDimensions);
            WindowManager.LayoutParams layoutParameters = new WindowManager.LayoutParams();
            // This check comes after the display query, so a null window returns with no changes
            // and nothing logged.
            if(window == null)
                return;

            // set the width to 85% of the screen width
            layoutParameters.copyFrom(window.getAttributes());
            // The cast truncates toward zero, for example 0.85 * 1081 = 918.85 gives 918.
            int dim = (int) (0.85 * screenDimensions.x);
            layoutParameters.width = dim;
            layoutParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParameters);
            Drawable bg = getDialogBackground(window.getContext());
            window.setBackgroundDrawable(bg);
        } catch (Exception exception) {
            // Any exception from the display, the window or the background lookup is logged here
            // and not rethrown.
            Utilities.log(Log.WARN, "Exception while settings dialog params");
        }
    }

    /**
     * True for the nine ids handled by the apply and dialog methods; it reads the stored id
     * without refreshing it.
     */
    public static boolean isKnownTheme() {
        int theme = ThemeSelection.getInstance().getThemeId();
        if(theme == 11 || theme == 12 || theme == 13 || theme == 14
                || theme == 15 || theme == 900|| theme == 16
                || theme == 17 || theme == 18)
            return true;
        else
            return false;
    }

    /**
     * A colour windowBackground gives a rounded shape filled with that colour. Otherwise the
     * resource drawable is stacked in a LayerDrawable, drawn above the rounded shape, which has no
     * fill set.
     */
    public static Drawable getDialogBackground(Context context) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();

        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);

        GradientDrawable rd = new GradientDrawable();
        rd.setCornerRadius(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.rolo_dialog_curve));

        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            rd.setColor(typedValue.data);
            return rd;
        } else {
            Drawable drawable = Utilities.getDrawableCompat(context, typedValue.resourceId);
            Drawable[] layerDrawables = {rd, drawable};
            LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);
            return layerDrawable;
        }
    }

    /**
     * Decodes the saved wallpaper file. Any exception yields null, including the one raised when
     * decoding returns null and the size log dereferences it. An OutOfMemoryError from a large
     * image is caught separately and also yields null.
     */
    private static Bitmap loadWallpaperBitmap() {
        try {

            FileInputStream fis = ApplicationNekt.getAppContext().openFileInput(wallpaperFileName);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            Utilities.log(Log.WARN, "Wallpaper image bitmap size ************: " + bitmap.getByteCount());
            fis.close();

            return bitmap;
        }
        catch (Exception exception) {
            Utilities.log(Log.WARN, "Exception while retrieving bitmap wallpaper image" + exception.getMessage());
            return null;
        }
        catch (OutOfMemoryError error) {
            Utilities.log(Log.WARN, "******************* OOM **************  getPhotoBytes");
            return null;
        }
    }

    /**
     * Writes the image at path into the private wallpaper file; MODE_PRIVATE replaces earlier
     * contents rather than appending. The result is whatever compressImageToStream reports, or
     * false on an exception.
     */
    public static boolean saveWallpaper(String path) {
        try {
            FileOutputStream fos = ApplicationNekt.getAppContext().openFileOutput(wallpaperFileName, Context.MODE_PRIVATE);
            return Utilities.compressImageToStream(path, fos);
        }
        catch (Exception exception) {
            Utilities.log(Log.WARN, "Exception while copying bitmap wallpaper image" + exception.getMessage());
            return false;
        }


    }

    /**
     * Returns the dialog style for the stored id without refreshing it; unlike the activity
     * methods, an unknown id falls back to the light dialog style.
     */
    public static int getDialogTheme() {
        int theme = ThemeSelection.getInstance().getThemeId();

        if(theme == 11) {
            return R.style.DialogLightTheme;
        }
        else if(theme == 12) {
            return R.style.DialogDarkTheme;
        }
        else if(theme == 13) {
            return R.style.DialogBlueTheme;
        }
        else if(theme == 14) {
            return R.style.DialogMountainStarsTheme;
        } else if(theme == 15) {
            return R.style.DialogBlackheme;
        }
        else if(theme == 900) {
            // A base of 11 picks the light dialog style; every other stored base picks the dark
            // one.
            int baseTheme = AppPreferences.getInt(KEY_LOCAL_THEME_BASE, 11);
            if(baseTheme == 11)
                return R.style.DialogLightTheme;
            else {
                return R.style.DialogDarkTheme;
            }
        } else if(theme == 16) {
            return R.style.DialogGreenPatternTheme;
        } else if(theme == 17) {
            return R.style.DialogPurplePinkGradientTheme;
        } else if(theme == 18) {
            return R.style.DialogGreenBlueGradientTheme;
        }
        else {
            return R.style.DialogLightTheme;
        }
    }

    /**
     * Theme 900 shows the wallpaper bitmap, decoded from the file again on each call. Other ids
     * resolve the app's roloscope_bg attribute as a colour or a drawable, as
     * applyDefaultBackground does for windowBackground.
     */
    public static void applyWindowBackground(View backgroundView) {
        int theme = ThemeSelection.getInstance().getThemeId();
        if(theme == 900) {
            backgroundView.setBackground(new BitmapDrawable(ApplicationNekt.getAppContext().getResources(), loadWallpaperBitmap()));
        }
        else {
            Resources.Theme theme2 = backgroundView.getContext().getTheme();

            TypedValue typedValue = new TypedValue();
            theme2.resolveAttribute(R.attr.roloscope_bg, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                backgroundView.setBackgroundColor(typedValue.data);
            else
                backgroundView.setBackground(Utilities.getDrawableCompat(backgroundView.getContext(), typedValue.resourceId));
        }
    }

    /**
     * Only colour-typed values are applied; a drawable or any other type leaves the text colour
     * unchanged.
     */
    public static void applyTextColorAttr(TextView textView, int attr) {
        Resources.Theme theme = textView.getContext().getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            textView.setTextColor(typedValue.data);
        }
    }

    /**
     * Builds a new oval ShapeDrawable on each call and sets alert_badge_color on its paint.
     */
    public static void applyOvalBadge(View v) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        int color = ThemeColorResolver.getInstance().resolveColor("alert_badge_color", v.getContext().getTheme());
        oval.getPaint().setColor(color);
        v.setBackground(oval);
    }

    // light theme, or local wallpaper theme on a light base
    public static boolean isLightTheme() {
        int theme = ThemeSelection.getInstance().getThemeId();
        if(theme == 11)
            return true;
        else if(theme == 900) {
            int baseTheme = AppPreferences.getInt(KEY_LOCAL_THEME_BASE, 11);
            if(baseTheme == 11)
                return true;
        }
        // Every other id, including 900 on a dark base, counts as not light.
        return false;
    }

    /**
     * Must run before the apply methods read the id; locked users are forced to 11, while their
     * saved "theme_type" preference is left as it was.
     */
    private static void refreshThemeType() {
        int id = AppPreferences.getInt("theme_type", 11);
        // fall back to the light theme when themes are not unlocked
        if (!isThemeUnlocked()) {
            id = 11;
        }
        ThemeSelection.getInstance().setThemeId(id);
    }

    /**
     * Themes are unlocked when either premium or referral free premium is active.
     */
    private static boolean isThemeUnlocked() {
        boolean unlocked = false;
        if(PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium())
            unlocked = true;

        return unlocked;
    }
}
