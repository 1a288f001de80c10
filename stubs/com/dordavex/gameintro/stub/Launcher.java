// Stand-in for the phone (not a test): starts the app as its launcher would, under Robolectric, and prints each screen.
// Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package com.dordavex.gameintro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dordavex.gameintro.TestBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Dialog> printedDialogs = new HashSet<>();
    private int startId, quiet;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start(); // before the application (and its HttpClient) exists
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every requested permission is granted at once here, unlike a real install on Android 6.0
        // and later, where dangerous permissions wait for the user's consent.
        if (permissions != null) shadowOf(app).grantPermissions(permissions); // as an install does
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps the launcher icon
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName()); // MAIN/LAUNCHER, as a launcher resolves it
        ActivityController<? extends Activity> previous = null;
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (previous != null) previous.pause();
            // Each started intent builds a fresh activity instance with its flags and launch mode
            // ignored, unlike Android, which may reuse, clear or bring existing activities to the
            // front.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) previous.destroy();
            }
            previous = controller;
            settle();
            Activity activity = controller.get();
            print(activity);
            if (shadowOf(app).peekNextStartedActivity() == null && cls.getSimpleName().equals("GuideActivity")) {
                takeGuideButton(activity);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Waits until background work has ended and the main looper is idle: the screen's data has arrived. */
    private void settle() throws InterruptedException {
        quiet = 0;
        TestBackend.waitFor(this::quiet, 30_000);
    }

    private boolean quiet() {
        deliverServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // time passes, frames are drawn
        boolean idle = true;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String name = e.getKey().getName();
            if (!name.startsWith("Rx") && !name.startsWith("stub-server")) continue;
            boolean waiting = false;
            for (StackTraceElement f : e.getValue()) waiting |= f.getMethodName().equals("getTask");
            idle &= waiting;
        }
        quiet = idle ? quiet + 1 : 0;
        return quiet >= 5;
    }

    /** The system keeps one instance of each service and hands it every start intent. */
    private void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() == null) continue;
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    services.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
    }

    private void takeGuideButton(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        for (View v : views(decor)) { // swipe to the last page, as a new user does
            if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
                ViewPager pager = (ViewPager) v;
                while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                    settle();
                }
            }
        }
        View button = null;
        for (View v : views(decor)) {
            boolean candidate = visible(v) && v.hasOnClickListeners() && !(v instanceof CompoundButton);
            if (candidate && (button == null || v instanceof Button && !(button instanceof Button))) button = v;
        }
        if (button == null) return;
        System.out.println("  -> tap " + (button instanceof TextView ? "\"" + ((TextView) button).getText() + "\"" : button));
        button.performClick();
        settle();
    }

    /** The screen's title and visible texts, then those of any dialog shown over it. */
    private void print(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + " [" + title + "]");
        printTexts(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && printedDialogs.add(d)) {
                System.out.println("  --- dialog " + d.getClass().getSimpleName());
                printTexts(d.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View root) {
        for (View v : views(root)) {
            if (v instanceof TextView && visible(v) && ((TextView) v).getText().toString().trim().length() > 0) {
                System.out.println("  " + ((TextView) v).getText().toString().trim().replace("\n", " / "));
            }
        }
    }

    private static boolean visible(View v) {
        return v.isShown() && (v.getWidth() == 0 || v.getGlobalVisibleRect(new Rect()));
    }

    /** The view and its descendants, in drawing (reading) order. */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) out.addAll(views(((ViewGroup) root).getChildAt(c)));
        }
        return out;
    }
}
