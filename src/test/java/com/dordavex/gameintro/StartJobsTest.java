package com.dordavex.gameintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.activity.GuideActivity;
import com.dordavex.gameintro.activity.HomePageDetailActivity;
import com.dordavex.gameintro.activity.MainActivity;
import com.dordavex.gameintro.activity.NewsDetailActivity;
import com.dordavex.gameintro.activity.PushMessageActivity;
import com.dordavex.gameintro.activity.SecondDetailActivity;
import com.dordavex.gameintro.stub.StubServer;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.UpdateDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** One test for each job of issue 5, run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends JobSteps {

    @Test
    public void firstStartReadsConfigReportsAndOpensGuide() throws Exception {
        // Both fields are cleared so that the checks below only pass on values the launch itself
        // stores.
        CONFIG.VER = CONFIG.VERSION = null;
        // Each request of the start as it is built, on an io thread that starts at once.
        List<String> sent = new CopyOnWriteArrayList<>();
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        // The hook wraps every Observable's subscription and records the two config values at that
        // moment before subscribing. A request subscribed before the config was read would record
        // "null null" and fail the loop below.
        RxJavaHooks.setOnObservableStart((o, start) -> s -> {
            sent.add(CONFIG.VER + " " + CONFIG.VERSION);
            start.call(s);
        });
        Activity welcome;
        // The hooks are reset in finally so that they do not leak into later tests, even when
        // launch throws.
        try {
            welcome = launch();
        } finally {
            RxJavaHooks.reset();
        }
        // Without this check an empty list would pass the loop trivially.
        assertFalse(sent.isEmpty());
        for (String versions : sent) assertEquals("49app 1.0", versions);
        assertEquals("49app", CONFIG.VER);
        assertEquals("1.0", CONFIG.VERSION);
        assertTrue(welcome.isFinishing());
        assertEquals(PushSmsService.class.getName(), app().getNextStartedService().getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), app().peekNextStartedActivity().getComponent().getClassName());
        // The stored display flag and one report of each type arrive through background work, so
        // they are polled for rather than asserted at once.
        until(() -> "1".equals(PublicSPUtils.get("gamedisplay", "")) && stats("3") == 1 && stats("2") == 1);
    }

    @Test
    public void guideButtonOpensMainAndLaterStartsSkipGuide() throws Exception {
        launch();
        GuideActivity guide = next(GuideActivity.class);
        guide.findViewById(R.id.btn_guide_start).performClick();
        assertTrue(guide.isFinishing());
        next(MainActivity.class);
        awaitQuiet(); // the start's reports are made and recorded
        assertEquals(1, stats("3"));
        assertEquals(1, stats("2"));

        // On the second launch the guide is skipped and MainActivity starts directly. Type "3" is
        // counted again (1 becomes 2), while type "2" stays at 1.
        launch();
        assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        awaitQuiet();
        assertEquals(2, stats("3"));
        assertEquals(1, stats("2"));
    }

    @Test
    public void mainTabsFollowEachOtherAndOpenGameCenter() throws Exception {
        MainActivity main = toMain();
        ListView strategies = list(main, 0);
        until(() -> footer(strategies).equals("没有更多了"));
        // The footer view holding tv_tip counts as an adapter item, so a count of 8 means 7
        // strategies.
        assertEquals(7, strategies.getAdapter().getCount() - 1);
        assertTrue(texts(strategies).contains("星海征途新手入门全攻略"));

        RadioGroup group = main.findViewById(R.id.rg_group);
        ViewPager pager = main.findViewById(R.id.vp_content);
        main.findViewById(R.id.rb_news).performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView news = list(main, 1);
        until(() -> texts(news).contains("魔域远征今日开启内测"));
        // Moving the pager back must check the home button again, so the tabs and the pager follow
        // each other both ways.
        pager.setCurrentItem(0);
        assertEquals(R.id.rb_home, group.getCheckedRadioButtonId());

        View center = main.findViewById(R.id.rb_gcenter);
        assertEquals(View.VISIBLE, center.getVisibility());
        center.performClick();
        assertEquals(GameMainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        // The clock is advanced so that delayed posts run. The checked button then returns to home
        // instead of staying on the game-centre button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.id.rb_home, group.getCheckedRadioButtonId());
    }

    @Test
    public void detailsShowArticlesAndStepToNeighbours() throws Exception {
        MainActivity main = toMain();
        ListView strategies = list(main, 0);
        until(() -> strategies.getAdapter().getCount() > 1);
        strategies.performItemClick(null, 0, 0);
        HomePageDetailActivity first = next(HomePageDetailActivity.class);
        until(() -> text(first, R.id.tv_title).equals("星海征途新手入门全攻略"));
        assertEquals("作者：小航   来源：49游戏攻略", text(first, R.id.tv_concat));
        assertTrue(text(first, R.id.tv_time).startsWith("发布时间：20"));
        assertTrue(shadowOf((android.webkit.WebView) first.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data.contains("开局先完成主线任务"));
        // On the first article the previous button only toasts and opens nothing. The next button
        // finishes this screen and opens the following article.
        first.findViewById(R.id.pre_btn).performClick();
        assertEquals("没有了", ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.next_btn).performClick();
        assertTrue(first.isFinishing());
        HomePageDetailActivity second = next(HomePageDetailActivity.class);
        until(() -> text(second, R.id.tv_title).equals("星海征途舰船改装推荐"));

        main.findViewById(R.id.rb_news).performClick();
        ListView news = list(main, 1);
        // 5 items including the footer means 4 articles, so position 3 is the last one, which is
        // why its next button only toasts.
        until(() -> news.getAdapter().getCount() == 5);
        news.performItemClick(null, 3, 3);
        SecondDetailActivity last = next(SecondDetailActivity.class);
        until(() -> text(last, R.id.tv_title).equals("极速飞车全国赛报名开始"));
        last.findViewById(R.id.next_btn).performClick();
        assertEquals("没有了", ShadowToast.getTextOfLatestToast());
        last.findViewById(R.id.pre_btn).performClick();
        SecondDetailActivity previous = next(SecondDetailActivity.class);
        until(() -> text(previous, R.id.tv_title).equals("萌宠大冒险新版本上线"));
    }

    @Test
    public void newerVersionDownloadsAndAsksToInstall() throws Exception {
        toMain();
        // The backend offers version 1.1 over the app's 1.0, so an UpdateDialog appears once the
        // main screen has checked for updates.
        UpdateDialog dialog = until(UpdateDialog.class);
        assertEquals("新版本：1.1", text(dialog, R.id.tv_version));
        assertTrue(text(dialog, R.id.tv_desc).startsWith("1. 新增开服表"));
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("后台下载中", ShadowToast.getTextOfLatestToast());
        // The queue is peeked until the download finishes and queues the install intent, and only
        // then is the intent consumed.
        until(() -> app().peekNextStartedActivity() != null);
        Intent install = app().getNextStartedActivity();
        File apk = new File(FileUtils.DOWNLOAD_DIR, "49GameBox.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A size above 100 KB shows the apk was actually downloaded, not just created empty.
        assertTrue(apk.length() > 100_000);
    }

    @Test
    public void secondBackPressClosesOpenScreens() throws Exception {
        MainActivity main = toMain();
        ListView strategies = list(main, 0);
        until(() -> strategies.getAdapter().getCount() > 1);
        strategies.performItemClick(null, 0, 0);
        HomePageDetailActivity detail = next(HomePageDetailActivity.class);

        back(main);
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // MyService's queued start intents are handed to it before the checks, as the system
        // would, so any closing it performs has already run.
        back(main);
        deliver(MyService.class);
        assertTrue(main.isFinishing());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pushMessageNotifiesAndOpensItsNews() throws Exception {
        launch();
        deliver(PushSmsService.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Ten seconds of main-looper time pass so that delayed work scheduled by the push service
        // can run before the notification is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a throwaway parent, which is the only
        // way to read the texts the user would see.
        View shown = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("魔域远征开启内测", ((TextView) shown.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("首批内测名额已发放，快来下载体验！", ((TextView) shown.findViewById(R.id.content_tv)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.time_tv)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // The intent saved in the PendingIntent is exactly what a tap would send. The activity
        // built from it must finish and forward to the news detail, and the -1 default makes a
        // missing article_id fail.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity push = Robolectric.buildActivity(PushMessageActivity.class, tap).setup().get();
        assertTrue(push.isFinishing());
        Intent opened = app().getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(201, opened.getIntExtra("article_id", -1));
    }

    // ---- the launcher's and the system's part

    static org.robolectric.shadows.ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** From the launcher through the guide to the main screen, once the backend's gamedisplay is stored. */
    static MainActivity toMain() throws Exception {
        launch();
        GuideActivity guide = next(GuideActivity.class);
        // The guide button is tapped only after the backend's gamedisplay value is stored, so the
        // main screen builds its tabs with it.
        until(() -> !"".equals(PublicSPUtils.get("gamedisplay", "")));
        guide.findViewById(R.id.btn_guide_start).performClick();
        MainActivity main = next(MainActivity.class);
        until(() -> ready(main));
        return main;
    }

    /** The main screen has built its tabs (after its background setup). */
    static boolean ready(MainActivity main) {
        // The pager adapter is set only once the background setup ends, so a null adapter means
        // the tabs are not built yet.
        return ((ViewPager) main.findViewById(R.id.vp_content)).getAdapter() != null;
    }

    /** The system's part: one instance of the service, handed each start intent for it. */
    static <S extends Service> ServiceController<S> deliver(Class<S> cls) {
        // Every queued service intent is consumed, and those for other services are dropped. One
        // controller is built per call on the first matching intent. Start ids count 1, 2, …
        // within the call, and the result is null when nothing matched.
        ServiceController<S> controller = null;
        int id = 0;
        for (Intent i; (i = app().getNextStartedService()) != null; ) {
            if (!cls.getName().equals(i.getComponent().getClassName())) continue;
            if (controller == null) controller = Robolectric.buildService(cls, i).create();
            controller.withIntent(i).startCommand(0, ++id);
        }
        // Idling runs whatever the started service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void back(Activity activity) {
        // Both the down and up events are sent, as in a real key press, so handlers acting on
        // either see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The assertion turns a timeout into a test failure instead of a silent false.
        assertTrue(TestBackend.waitFor(condition, 15_000));
    }

    static <D extends Dialog> D until(Class<D> cls) throws InterruptedException {
        // The dialog is looked up again after the wait, so the returned dialog is the one showing
        // once the condition held.
        until(() -> shownDialog(cls) != null);
        return shownDialog(cls);
    }

    static int stats(String type) {
        return StubServer.reports("appStatis", type);
    }

    static ListView list(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.vp_content);
        // This relies on getItem returning the page's attached fragment, since a fragment whose
        // view was never created would have a null getView.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.lv);
    }

    static String footer(ListView list) {
        TextView tip = list.findViewById(R.id.tv_tip);
        // A hidden tip gives an empty string, so waiting on the end-of-list text keeps polling
        // while the list is still loading.
        return tip.getVisibility() == View.VISIBLE ? tip.getText().toString() : "";
    }
}
