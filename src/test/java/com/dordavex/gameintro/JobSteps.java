package com.dordavex.gameintro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.dordavex.gameintro.fragment.MineFragment;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.view.LoginDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the job tests share: launching screens as the app starts them, typing, clicking, reading what is shown. */
abstract class JobSteps {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void installedAndStarted() throws Exception {
        // As an install grants the manifest's permissions (target SDK 22), and the app's start (MainActivity) makes its folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FileUtils.initDirs();
        TestBackend.reset();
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
