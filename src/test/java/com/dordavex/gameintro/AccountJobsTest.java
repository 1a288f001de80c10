/*
 * Runs the account screens end to end under Robolectric: logging in from 我的, logging out, changing
 * a password, binding a phone and recovering a password. Each test checks the prompts for bad
 * input before following the successful path. TestBackend answers the requests, and its seed lets
 * a test make chosen routes fail. A TestScheduler swapped in as the computation scheduler makes
 * the verification-code countdown advance only when tick is called.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dordavex.gameintro.activity.AccountManageActivity;
import com.dordavex.gameintro.activity.BindPhoneActivity;
import com.dordavex.gameintro.activity.ChangePasswordActivity;
import com.dordavex.gameintro.activity.FindPasswordActivity;
import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.db.AccountDao;
import com.dordavex.gameintro.db.DbManager;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.LoginDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Issue 8, jobs 1-5: login, account management and logout, change password, bind phone, find password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobSteps {
    private final TestScheduler clock = new TestScheduler(); // the code buttons' countdown runs on it

    @Before
    public void countdownClock() {
        // Installed before each test, so a countdown started during the test already uses the
        // controllable clock.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
    }

    @After
    public void realClock() {
        // Passing null restores the default computation scheduler, so later tests run on real
        // time.
        RxJavaHooks.setOnComputationScheduler(null);
    }

    @Test
    public void loginByUserNameShowsUserOnMineAndSavesAccount() throws Exception {
        GameMainActivity main = launch(GameMainActivity.class);
        View mine = mine(main);
        click(mine, R.id.layout_user);
        View dialog = shownDialog(LoginDialog.class).getWindow().getDecorView();
        click(dialog, R.id.btn_login);
        awaitToast("请输入用户名或手机号");
        type(dialog, R.id.et_login_username, "starpilot");
        click(dialog, R.id.btn_login);
        awaitToast("请输入密码");
        type(dialog, R.id.et_login_password, "wrong");
        click(dialog, R.id.btn_login);
        awaitToast("用户名或密码错误");
        assertEquals("点击登录", text(mine, R.id.tv_name));
        // Listing the LogOn route under "down" makes the next login fail so its toast text can be
        // checked; reset then lets the real login through.
        TestBackend.seed(s -> s.put("down", new org.json.JSONArray().put("/Box/Accounts/LogOn"))); // an error page
        type(dialog, R.id.et_login_password, "pilot123");
        click(dialog, R.id.btn_login);
        await("the failure shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("502"));
        TestBackend.reset();

        loginInDialog("starpilot", "pilot123");
        await("name on 我的", () -> text(mine, R.id.tv_name).equals("starpilot"));
        assertEquals("uid:10001", text(mine, R.id.tv_id));
        await("recommended games", () -> ((AbsListView) mine.findViewById(R.id.gv_recommend_game)).getCount() == 4);
        // get returns a Boolean here because the default is a Boolean, so it compares equal to
        // true.
        assertEquals(true, PublicSPUtils.get("default_login", false));
        Cursor c = DbManager.getInstance().openExternalDb().rawQuery("SELECT username, password FROM account WHERE uid=?", new String[] {"10001"});
        try {
            assertTrue(c.moveToFirst());
            assertEquals("starpilot", c.getString(0));
            assertEquals("cGlsb3QxMjM=", c.getString(1)); // Base64 of pilot123
        } finally {
            c.close();
            DbManager.getInstance().closeExternalDb();
        }
    }

    @Test
    public void logoutTellsBackendClearsUserAndMineAsksToLogIn() throws Exception {
        GameMainActivity main = loginOnMine("starpilot", "pilot123");
        View mine = mine(main);
        await("recommended games", () -> ((AbsListView) mine.findViewById(R.id.gv_recommend_game)).getCount() > 0);
        AccountManageActivity manage = accountManage(main);
        assertEquals("starpilot", text(root(manage), R.id.tv_name));

        click(root(manage), R.id.btn_logout);
        awaitToast("已退出登录"); // the backend's answer
        assertNull(MyApplication.getContext().getCurrentUser());
        assertTrue(manage.isFinishing());
        assertEquals(false, PublicSPUtils.get("default_login", true));
        assertEquals("", PublicSPUtils.get("uid", "?"));
        assertEquals("点击登录", text(mine, R.id.tv_name));
        assertEquals("登录后可领取礼包、查看存号箱", text(mine, R.id.tv_id));
        assertEquals(0, ((AbsListView) mine.findViewById(R.id.gv_recommend_game)).getCount());
        assertNotNull(shownDialog(LoginDialog.class));
    }

    @Test
    public void changePasswordChecksOldAndConfirmAndLoginTakesTheNewOne() throws Exception {
        GameMainActivity main = loginOnMine("starpilot", "pilot123");
        AccountManageActivity manage = accountManage(main);
        click(root(manage), R.id.layout_change_password);
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        View v = root(change);
        type(v, R.id.et_old_password, "pilot000");
        type(v, R.id.et_new_password, "stars789");
        type(v, R.id.et_confirm_new_password, "stars789");
        click(v, R.id.btn_confirm);
        awaitToast("原密码错误");
        type(v, R.id.et_old_password, "pilot123");
        type(v, R.id.et_confirm_new_password, "stars780");
        click(v, R.id.btn_confirm);
        awaitToast("两次输入的密码不一致");
        type(v, R.id.et_confirm_new_password, "stars789");
        click(v, R.id.btn_confirm);
        awaitToast("修改密码成功");
        assertTrue(change.isFinishing());
        assertEquals("stars789", AccountDao.getPassword("10001"));

        click(root(manage), R.id.btn_logout);
        awaitToast("已退出登录");
        loginInDialog("starpilot", "stars789");
        assertEquals("uid:10001", text(mine(main), R.id.tv_id));
    }

    @Test
    public void quickRegisteredUserChangesPasswordWithTheSavedOne() throws Exception {
        GameMainActivity main = loginOnMine("q58213907", "731904");
        AccountManageActivity manage = accountManage(main);
        click(root(manage), R.id.layout_change_password);
        View v = root(next(ChangePasswordActivity.class));
        assertEquals(View.GONE, v.findViewById(R.id.layout_old_passwd).getVisibility());
        type(v, R.id.et_new_password, "quick555");
        type(v, R.id.et_confirm_new_password, "quick555");
        click(v, R.id.btn_confirm);
        awaitToast("修改密码成功"); // the stand-in checks the old password it was sent
        assertEquals("quick555", AccountDao.getPassword("10002"));
    }

    @Test
    public void bindPhoneCountsDownBindsWithTheSentCodeAndThatPhoneLogsIn() throws Exception {
        GameMainActivity main = loginOnMine("starpilot", "pilot123");
        AccountManageActivity manage = accountManage(main);
        click(root(manage), R.id.layout_bind_phone);
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        View v = root(bind);
        click(v, R.id.btn_verify_code);
        awaitToast("请输入手机号");
        type(v, R.id.et_phone, "13912345678");
        click(v, R.id.btn_verify_code);
        awaitToast("验证码已发送");
        TextView codeButton = v.findViewById(R.id.btn_verify_code);
        assertFalse(codeButton.isEnabled());
        tick(1);
        assertEquals("30秒后重新获取", codeButton.getText().toString());
        tick(29);
        assertEquals("1秒后重新获取", codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());
        tick(1);
        assertTrue(codeButton.isEnabled());
        assertEquals("获取验证码", codeButton.getText().toString());

        type(v, R.id.et_verify_code, "0000000");
        click(v, R.id.btn_bind);
        awaitToast("验证码错误");
        // The code last sent to that phone is the valid one, so binding succeeds and the phone can
        // then log in with the account's password.
        type(v, R.id.et_verify_code, TestBackend.lastSmsCode("13912345678"));
        click(v, R.id.btn_bind);
        awaitToast("绑定成功");
        assertTrue(bind.isFinishing());

        click(root(manage), R.id.btn_logout);
        awaitToast("已退出登录");
        loginInDialog("13912345678", "pilot123");
        assertEquals("uid:10001", text(mine(main), R.id.tv_id));
    }

    @Test
    public void findPasswordFromLoginDialogSendsANewPasswordThatLogsIn() throws Exception {
        GameMainActivity main = launch(GameMainActivity.class);
        click(mine(main), R.id.layout_user);
        click(shownDialog(LoginDialog.class).getWindow().getDecorView(), R.id.tv_find_password);
        FindPasswordActivity find = next(FindPasswordActivity.class);
        View v = root(find);
        click(v, R.id.btn_verify_code);
        awaitToast("请输入用户名");
        type(v, R.id.et_username, "q58213907");
        click(v, R.id.btn_verify_code);
        awaitToast("请输入手机号");
        click(v, R.id.btn_submit);
        awaitToast("请输入验证码");
        type(v, R.id.et_phone, "13800000002");
        click(v, R.id.btn_verify_code);
        awaitToast("验证码已发送");
        type(v, R.id.et_verify_code, TestBackend.lastSmsCode("13800000002"));
        click(v, R.id.btn_submit);
        awaitToast("新密码已通过短信发送");
        assertTrue(find.isFinishing());

        loginInDialog("q58213907", TestBackend.lastSmsCode("13800000002"));
        assertEquals("q58213907", text(mine(main), R.id.tv_name));
    }

    @Test
    public void logoutAndFindPasswordEndWhenTheBackendFails() throws Exception {
        // LogOut's route fails with an error page and FindPassword's with a JSON error, so both
        // failure paths run in one test.
        TestBackend.seed(s -> s.put("down", new JSONArray().put("/Box/Accounts/LogOut")).put("busy", new JSONArray().put("/Box/Accounts/FindPassword")));
        GameMainActivity main = loginOnMine("starpilot", "pilot123");
        click(root(accountManage(main)), R.id.btn_logout);
        // The test expects the user to be cleared even though the logout request failed.
        await("logout ends", () -> MyApplication.getContext().getCurrentUser() == null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("502")); // an error page

        click(shownDialog(LoginDialog.class).getWindow().getDecorView(), R.id.tv_find_password);
        FindPasswordActivity find = next(FindPasswordActivity.class);
        View v = root(find);
        type(v, R.id.et_username, "q58213907");
        type(v, R.id.et_phone, "13800000002");
        click(v, R.id.btn_verify_code);
        awaitToast("验证码已发送");
        type(v, R.id.et_verify_code, TestBackend.lastSmsCode("13800000002"));
        click(v, R.id.btn_submit);
        await("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("503")); // a JSON error
        // The failed submit must leave the activity open.
        assertFalse(find.isFinishing());
    }

    /** Lets seconds pass one by one, the main thread showing each. */
    private void tick(int seconds) {
        // Advancing one second at a time and idling the main looper after each step lets every
        // countdown update reach the button before the next one.
        for (int i = 0; i < seconds; i++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
