package com.dordavex.gameintro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavex.gameintro.activity.AccountManageActivity;
import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.activity.WelcomeActivity;
import com.dordavex.gameintro.fragment.MineFragment;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.view.LoginDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * What every test shares: the backend stand-in, a phone with the app installed and started, a test that ends quiet,
 * and the steps: launching screens as the app starts them, typing, clicking, reading what is shown.
 */
abstract class JobSteps {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void installedAndStarted() throws Exception {
        // The app's folders (its database among them, at a path fixed by the first test) and ImageLoader's memory
        // cache outlive a test in this sandbox: each test starts with the app's data as a new install has it.
        File dir = new File(FileUtils.COMPANY_DIR);
        if (dir.exists()) try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        ImageLoader.getInstance().clearMemoryCache();
        // As an install grants the manifest's permissions (target SDK 22), and the app's start (MainActivity) makes its folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FileUtils.initDirs();
        TestBackend.reset();
    }

    /**
     * One sandbox runs every test, with new Applications but the same static singletons, main looper and
     * LocalBroadcastManager: a test ends as the app's process would, its background work finished and delivered,
     * and its screens destroyed (so their receivers hear no later test).
     */
    @After
    public void endsQuiet() throws InterruptedException {
        awaitQuiet();
        for (Stage stage : Stage.values()) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!a.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the work the app runs in the background has ended and reached the main thread. */
    static void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) { // quiet three times running: nothing due, nothing running
            boolean due = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            String busy = busy();
            quiet = due || busy != null ? 0 : quiet + 1;
            assertTrue("background work goes on: " + busy, System.currentTimeMillis() < end);
        }
    }

    /** Where another thread runs app code (Rx, downloads), an HTTP download or an image load; null if none does. */
    private static String busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("com.dordavex.gameintro.") && !c.contains(".stub.") || c.startsWith("com.loopj.") || c.startsWith("com.nostra13.")) {
                    return t.getKey().getName() + " at " + f;
                }
            }
        }
        return null;
    }

    /** The launcher starts the app. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return launch(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Builds the activity the app started last, as the system would, and checks its class. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), cls.getName().equals(intent.getComponent().getClassName()));
        return launch(cls, intent);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames are drawn
            return condition.getAsBoolean();
        }, 15_000));
    }

    static void awaitToast(String text) throws InterruptedException {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(root(activity), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The texts of the list's rows as its adapter shows them, one string a row. */
    static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null) out.add(texts(row));
        }
        return out;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static <T extends Dialog> T shownDialog(Class<T> cls) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (cls.isInstance(shown.get(i)) && shown.get(i).isShowing()) return cls.cast(shown.get(i));
        }
        return null;
    }

    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls.getSimpleName());
    }

    static View mine(GameMainActivity main) {
        return fragment(main, MineFragment.class).getView();
    }

    /** Opens the game center, and on 我的 logs in through the login dialog; returns the game center. */
    static GameMainActivity loginOnMine(String user, String password) throws InterruptedException {
        GameMainActivity main = launch(GameMainActivity.class);
        click(mine(main), R.id.layout_user);
        loginInDialog(user, password);
        return main;
    }

    /** Types into the login dialog shown and logs in. */
    static void loginInDialog(String user, String password) throws InterruptedException {
        LoginDialog dialog = shownDialog(LoginDialog.class);
        View v = dialog.getWindow().getDecorView();
        type(v, R.id.et_login_username, user);
        type(v, R.id.et_login_password, password);
        click(v, R.id.btn_login);
        await("login", () -> !dialog.isShowing());
    }

    /** From 我的 while logged in, opens 账号管理. */
    static AccountManageActivity accountManage(GameMainActivity main) {
        click(mine(main), R.id.layout_user);
        return next(AccountManageActivity.class);
    }
}
