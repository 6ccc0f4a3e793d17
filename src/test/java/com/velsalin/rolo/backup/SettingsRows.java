package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.server.LocalServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Test steps shared by the job tests: screens opened from the home menu, rows clicked by their text, waiting for background work. */
public final class SettingsRows {

    private SettingsRows() {
    }

    /** The screen the home screen's menu item opens (an activity started before it, a permission request, is passed over). */
    public static <T extends Activity> T fromHome(int itemId, Class<T> type) {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(itemId));
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && !type.getName().equals(started.getComponent().getClassName()));
        return open(type, started);
    }

    /** The settings screen as the home screen's menu opens it. */
    public static ActivitySettings settingsFromHome() {
        return fromHome(R.id.action_settings, ActivitySettings.class);
    }

    /** Starts the screen with the intent sent for it; what it opens by itself (a permission request) is dropped. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // not what the test opens next
        }
        return activity;
    }

    /** Clicks the row of the screen showing the label; gives the intent the click sent, if any. */
    public static Intent clickRow(Activity activity, int labelRes) {
        row(activity, labelRes).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The clickable row of the screen (the settings list) showing the label. */
    public static View row(Activity activity, int labelRes) {
        return row(activity.getWindow().getDecorView(), activity.getString(labelRes));
    }

    /** The clickable view around the text shown in the (laid out) window. */
    public static View row(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        View view = find(root, text);
        assertTrue("shown: " + text, view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The text view showing the text, under the view; null if none. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the home selection toolbar's action as the user taps it. */
    public static void clickSelectionAction(HomeActivityNew home, int id) {
        ActionMenuView menu = home.findViewById(R.id.selection_menu);
        layout(home.getWindow().getDecorView());
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof ActionMenuItemView && ((ActionMenuItemView) child).getItemData().getItemId() == id) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + id);
    }

    /** The view as the user sees it: laid out in its window on a 1080 x 1920 screen, where it must show at a size. */
    public static <T extends View> T shown(T view) {
        assertTrue("no such view", view != null);
        layout(view.getRootView());
        assertTrue("shown at a size: " + view, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    /** Taps the view showing the text under the root, as laid out in its window (where the text must show). */
    public static void tap(View root, String text) {
        layout(root.getRootView());
        View view = find(root, text);
        assertTrue("shown: " + text, view != null);
        shown(view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Lays the view out on a 1080 x 1920 screen. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Lets the app's background work and main-thread messages run until done (at most 60 s); true when done. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return done.call();
    }

    /** The local server, with user u1 (install i1) signed in on this phone. */
    public static LocalServer signedInServer() throws Exception {
        LocalServer server = new LocalServer();
        server.start();
        server.registerUser("u1", "i1", "+919800000001");
        AppPreferences.putString("KEY_SERVER_URL", server.getUrl());
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("installid", "i1");
        return server;
    }

    /** The tables of u1's backup on the server. */
    static JSONObject backup(LocalServer server) throws Exception {
        return new JSONObject(Utilities.postForString(server.getUrl() + "/sync/pull",
                new JSONObject().put("userid", "u1").put("installid", "i1").toString())).getJSONObject("tables");
    }
}
