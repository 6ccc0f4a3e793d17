package com.velsalin.rolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app as Android does: Robolectric creates the Application named in the manifest, then
 * the manifest's MAIN/LAUNCHER activity is looked up and launched; on a new install it hands over to
 * onboarding's welcome step. Prints every text that first screen shows (also written to start.txt)
 * and saves the window as start.png, both in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startsFromTheManifestThroughTheLauncherToTheWelcomeStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("Application from the manifest", app instanceof ApplicationNekt);
        assertTrue(ApplicationNekt.getAppContext() != null);
        // The Application's start made the notification channels the app posts to.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannel(NotificationUtils.CALL_CHANNEL_ID) != null);
        // ... and set up the Facebook SDK the app's analytics log to.
        assertTrue(ApplicationNekt.isSocialSdkReady && FacebookSdk.isInitialized());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals("one launcher activity", 1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        main.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        Intent next;
        do {
            next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null); // a permission request is passed over
        if (activity.isFinishing() && next != null) {
            // The launcher handed over (a new install goes to onboarding): that screen shows first.
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName()), next).setup().get();
            ShadowLooper.idleMainLooper();
        }

        View decor = activity.getWindow().getDecorView();
        StringWriter out = new StringWriter();
        PrintWriter texts = new PrintWriter(out);
        texts.println("Application: " + app.getClass().getName());
        texts.println("Launcher: " + name);
        texts.println("Screen: " + activity.getClass().getName());
        Toolbar toolbar = findFirst(decor, Toolbar.class);
        texts.println("Toolbar: " + (toolbar == null ? "-" : toolbar.getTitle()));
        List<String> tabTitles = new ArrayList<>();
        ViewPager pager = findFirst(decor, TabLayout.class) == null ? null : findFirst(decor, ViewPager.class);
        for (int i = 0; pager != null && i < pager.getAdapter().getCount(); i++) {
            tabTitles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        texts.println("Tabs: " + tabTitles);
        texts.println("Texts shown:");
        printTexts(decor, texts);
        texts.flush();
        System.out.println(out);

        File buildDir = buildDir();
        try (FileOutputStream txt = new FileOutputStream(new File(buildDir, "start.txt"))) {
            txt.write(out.toString().getBytes("UTF-8"));
        }
        File png = new File(buildDir, "start.png");
        saveWindow(decor, png);
        System.out.println("Screen saved to " + png);

        // The launcher is the home screen; a new install is sent on to onboarding's welcome step.
        assertEquals(HomeActivityNew.class.getName(), name);
        assertTrue(activity instanceof ActivityOnboardingV2);
        assertTrue(((ActivityOnboardingV2) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof WelcomeFragment);
    }

    /** The build folder: where the test config (filtered by Maven) says resources.ap_ is. */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = AppStart.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the text of every TextView shown on the screen (buttons, titles, tab labels ...) in tree order. */
    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void saveWindow(View decor, File file) throws Exception {
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width == 0 || height == 0) {
            android.util.DisplayMetrics dm = decor.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
