/*
 * Each test seeds the test backend's JSON state, builds MainActivity, GameMainActivity,
 * PushMessageActivity or a service through Robolectric, and polls with until() while the main
 * looper idles, so background answers land. LoadMoreListView's paging is driven directly, with no
 * backend, through its scroll listener by scrollToEnd. Time-dependent rules are set up in three
 * ways: push polling advances the main looper's clock, the once-a-day update check uses the time
 * stored in PublicSPUtils, and the exit rule shifts the activity's exitTime field. The waiting,
 * reading and service-delivery helpers come from StartJobsTest.
 */
package com.dordavex.gameintro;

import static com.dordavex.gameintro.StartJobsTest.app;
import static com.dordavex.gameintro.StartJobsTest.deliver;
import static com.dordavex.gameintro.StartJobsTest.footer;
import static com.dordavex.gameintro.StartJobsTest.list;
import static com.dordavex.gameintro.StartJobsTest.until;
import static com.dordavex.gameintro.TestBackend.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordavex.gameintro.activity.ArticleDetailActivity;
import com.dordavex.gameintro.activity.BoxNumberActivity;
import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.activity.MainActivity;
import com.dordavex.gameintro.activity.PushMessageActivity;
import com.dordavex.gameintro.util.DateUtils;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.LoadMoreListView;
import com.dordavex.gameintro.view.UpdateDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the start, main-screen, update, exit and push jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest extends JobSteps {

    @Test
    public void strategyListAsksNextPageWhenScrolledToFooter() throws Exception {
        // With these 18 added, the first load shows 21 adapter rows: a full page of 20 plus the
        // footer. The next page brings it to 26: 25 items plus the footer.
        seed(s -> {
            for (int i = 0; i < 18; i++) {
                s.getJSONArray("articles").put(new JSONObject().put("id", 300 + i).put("type", 4).put("gameId", 1)
                        .put("hoursAgo", 200 + i).put("title", "攻略" + i));
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> StartJobsTest.ready(main) && list(main, 0).getAdapter().getCount() == 21);
        ListView strategies = list(main, 0);
        assertNotNull(strategies.getDivider()); // inflated from its layout with the theme's list style
        // While more pages may follow, the footer is blank.
        assertEquals("", footer(strategies));
        scrollToEnd(strategies);
        until(() -> strategies.getAdapter().getCount() == 26);
        // The second page brings only 5 items, fewer than a full page, so the footer switches to
        // its end text.
        assertEquals("没有更多了", footer(strategies));
        // 攻略17 has the largest hoursAgo of the added rows and is expected last, at index 24.
        assertEquals("攻略17", ((com.dordavex.gameintro.model.HomePageStrategy) strategies.getAdapter().getItem(24)).title);
    }

    @Test
    public void articleListsShowTheNetworkFailureWhenTheBackendAnswersWithAnErrorPage() throws Exception {
        // Paths listed under "down" are answered with an error page.
        seed(s -> s.put("down", new JSONArray().put("/Box/App/ArticleList")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> StartJobsTest.ready(main));
        // Both tabs' requests must finish before their footers are read, and tabs 0 and 1 both
        // load from ArticleList.
        awaitQuiet();
        assertEquals("网络不给力", footer(list(main, 0)));
        assertEquals("网络不给力", footer(list(main, 1)));
    }

    @Test
    public void loadMoreListViewRetriesFailedPageStopsAfterShortPageAndShowsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> asked = new ArrayList<>();
        LoadMoreListView list = new LoadMoreListView(app);
        // 20 rows make the list look like one full page.
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Collections.nCopies(20, "x")));
        list.setup(asked::add);
        // A full page of 20 from offset 0 means more may follow, so the next request is for page
        // 2.
        list.afterLoadFinish(0, 20);
        scrollToEnd(list);
        // The second scroll comes while page 2 is still loading, so it asks for nothing and asked
        // holds a single 2.
        scrollToEnd(list);
        assertEquals(Collections.singletonList(2), asked);
        list.afterLoadFail();
        assertEquals("网络不给力", footer(list));
        // After a failure, scrolling retries the same page 2 rather than moving on to page 3.
        scrollToEnd(list);
        assertEquals(List.of(2, 2), asked);
        // 5 rows is fewer than 20, so the end is reached: later scrolls ask for nothing and the
        // page index stays 2.
        list.afterLoadFinish(20, 5);
        assertEquals("没有更多了", footer(list));
        scrollToEnd(list);
        assertEquals(List.of(2, 2), asked);
        assertEquals(2, list.getPageIndex());

        // The footer works without an adapter: an empty first load shows the empty-state text.
        LoadMoreListView empty = new LoadMoreListView(app);
        empty.afterLoadFinish(0, 0);
        assertEquals("没有数据", footer(empty));
    }

    @Test
    public void isTodayOnlyForTheSameCalendarDay() {
        Calendar c = Calendar.getInstance();
        assertTrue(DateUtils.isToday(c.getTimeInMillis()));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertTrue(DateUtils.isToday(c.getTimeInMillis()));
        // One millisecond before midnight is yesterday, so the boundary is the start of the day.
        assertFalse(DateUtils.isToday(c.getTimeInMillis() - 1));
        c.add(Calendar.MONTH, -1);
        assertFalse(DateUtils.isToday(c.getTimeInMillis()));
        c.add(Calendar.MONTH, 1);
        // The month goes back to the current one and the year goes back one, so this checks the
        // same month and day in another year. isToday therefore compares the whole date.
        c.add(Calendar.YEAR, -1);
        assertFalse(DateUtils.isToday(c.getTimeInMillis()));
    }

    @Test
    public void updateShownOncePerDay() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateDialog shown = StartJobsTest.until(UpdateDialog.class);
        shown.findViewById(R.id.iv_close).performClick();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> {
            // The second start still builds its dialog, read here through its field, with the
            // version text filled in.
            UpdateDialog d = org.robolectric.util.ReflectionHelpers.getField(second, "mUpdateDialog");
            return d != null && text(d, R.id.tv_version).equals("新版本：1.1");
        });
        // The latest dialog shown is still the first, closed one, so the second start did not show
        // its dialog on the same day.
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertFalse(shown.isShowing());
    }

    @Test
    public void checkFromMineShowsNewerSaysLatestOrShowsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameMainActivity center = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        // Marks today's start check as already shown, so a manual check from the center must show
        // the dialog anyway.
        PublicSPUtils.put("update_show_time", System.currentTimeMillis()); // the start's check showed it today
        center.findViewById(R.id.layout_check_update).performClick();
        assertEquals("新版本：1.1", text(StartJobsTest.until(UpdateDialog.class), R.id.tv_version));

        // With the installed versionCode raised to 2, the check answers with the up-to-date toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        center.findViewById(R.id.layout_check_update).performClick();
        until(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // An empty versions list ends in the same failure toast as an error page.
        seed(s -> s.put("versions", new JSONArray()));
        center.findViewById(R.id.layout_check_update).performClick();
        until(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));

        seed(s -> s.put("down", new JSONArray().put("/Box/App/Version"))); // an error page
        // Clears the earlier failure toast so the next wait cannot pass on it.
        ShadowToast.reset();
        center.findViewById(R.id.layout_check_update).performClick();
        until(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forcedUpdateDownloadsOnCloseAndClosesApp() throws Exception {
        // Adds a newer version with code 3 and force set to 2.
        seed(s -> s.getJSONArray("versions").put(new JSONObject().put("id", 3).put("name", "2.0").put("code", 3).put("force", 2)
                .put("desc", "必须更新").put("downloadUrl", "http://dl.gamebox.example/app/gameintro-2.0.apk")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateDialog dialog = StartJobsTest.until(UpdateDialog.class);
        assertEquals("新版本：2.0", text(dialog, R.id.tv_version));
        // Closing a forced update does not just dismiss it: a view intent for the download is
        // started.
        dialog.findViewById(R.id.iv_close).performClick();
        until(() -> app().peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, app().getNextStartedActivity().getAction());
        // Running the started MyService is what the test expects to finish MainActivity.
        deliver(MyService.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedUpdateDownloadShowsDialogAgain() throws Exception {
        // Points the versions entry at index 1 to a missing file, which the test relies on being
        // the version offered.
        seed(s -> s.getJSONArray("versions").getJSONObject(1).put("downloadUrl", "http://dl.gamebox.example/app/gone"));
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateDialog dialog = StartJobsTest.until(UpdateDialog.class);
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // After confirm hides the dialog, the failed download brings it back with the failure
        // toast and starts no activity.
        until(dialog::isShowing);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void gameCenterButtonOnlyWhenBackendSaysOne() throws Exception {
        seed(s -> s.getJSONObject("app").put("gamedisplay", "0"));
        launch();
        // Waiting for the stored value makes the next MainActivity read "0" rather than the
        // default "".
        until(() -> "0".equals(PublicSPUtils.get("gamedisplay", "")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> StartJobsTest.ready(main));
        assertEquals(android.view.View.GONE, main.findViewById(R.id.rb_gcenter).getVisibility());
    }

    @Test
    public void backPressAfterTwoSecondsAsksAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> StartJobsTest.ready(main));
        StartJobsTest.back(main);
        // A 2.5 s gap is past the two-second window, so the second press toasts again instead of
        // exiting. The result is two toasts and no close_app service start.
        main.exitTime -= 2500; // the first press was 2.5 s ago (the app reads the wall clock)
        StartJobsTest.back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        // Drains every service intent started so far.
        for (Intent i; (i = app().getNextStartedService()) != null; ) assertFalse("close_app".equals(i.getAction()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pushPollsEveryTenSecondsUntilNoNewMessage() throws Exception {
        // Adds one message of type 2 whose tid, 101, later becomes the article id.
        seed(s -> s.getJSONArray("pushMessages").put(new JSONObject().put("id", 2).put("title", "攻略更新").put("message", "新攻略上线")
                .put("type", "2").put("tid", 101).put("url", "")));
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, PushSmsService.class));
        deliver(PushSmsService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each 10 s advance of the looper's clock lets one poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> shadowOf(nm).size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> "攻略更新".equals(title(nm)));
        Notification second = shadowOf(nm).getAllNotifications().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A condition that never holds just waits 500 ms for any late answer.
        TestBackend.waitFor(() -> false, 500);
        // The notification is still the same object, so a poll that finds no new message posts
        // nothing.
        assertEquals(second, shadowOf(nm).getAllNotifications().get(0));

        // Opening the notification's saved intent sends type 2 to the article detail, with tid as
        // article_id.
        Robolectric.buildActivity(PushMessageActivity.class, shadowOf(second.contentIntent).getSavedIntent()).setup();
        Intent opened = app().getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("article_id", -1));
    }

    @Test
    public void aDestroyedPushServiceStopsPollingAndItsRestartPollsInItsPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.startService(new Intent(app, PushSmsService.class));
        // Destroying the service straight after its start means its first poll must not run, so no
        // notification follows.
        deliver(PushSmsService.class).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitQuiet();
        assertEquals(0, shadowOf(nm).size());
        deliver(PushSmsService.class); // the restart it asked for
        // The new instance polls on its own schedule, so one notification follows 10 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> shadowOf(nm).size() == 1);
    }

    @Test
    public void pushTypeThreeOpensGiftBoxOthersNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Type "3" opens the gift box, while "0" and "7" start nothing.
        Robolectric.buildActivity(PushMessageActivity.class, new Intent(app, PushMessageActivity.class).putExtra("type", "3").putExtra("article_id", 5)).setup();
        assertEquals(BoxNumberActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        for (String type : new String[] {"0", "7"}) {
            Robolectric.buildActivity(PushMessageActivity.class, new Intent(app, PushMessageActivity.class).putExtra("type", type)).setup();
            assertNull(app().getNextStartedActivity());
        }
    }

    // ---- helpers

    /** The user flings the list to its end: the last row comes into view, then the scroll comes to rest. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        // Reports the last rows as visible. With 20 rows the arguments are 12, 8, 20, so the last
        // row is in view. Fewer than 8 rows show from 0.
        l.onScroll(list, Math.max(0, count - 8), Math.min(8, count), count);
        // Loading is asked for when the scroll comes to rest, after the last row has been seen.
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(NotificationManager nm) {
        // Reads the title extra of the first notification in the manager's list.
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }
}
