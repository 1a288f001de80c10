/*
 * Runs the game center as a user would under Robolectric. Each job launches a screen, waits for
 * the backend's answers, reads what rows show and taps them, then checks which activity or service
 * the tap started and with which extras. The static steps defined here turn views into plain text,
 * click list rows and pull the last started intent, and GameCenterRulesTest reuses them through a
 * static import. Launching, waiting and logging in come from JobSteps. Because started() takes
 * intents in the order they were started, each tap's check has to come before the next tap.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavex.gameintro.activity.*;
import com.dordavex.gameintro.fragment.*;
import com.dordavex.gameintro.task.LoginTask;
import com.dordavex.gameintro.view.AdsPushDialog;
import com.dordavex.gameintro.view.BannerLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the game center, its tabs and lists, search and the game zone, each run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterJobsTest extends JobSteps {

    // ---- steps

    static Intent intent(Class<?> cls) {
        // Builds an explicit intent for cls within the Robolectric application, with no extras or
        // action.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** The intent of the activity the app started last, checked for its class. */
    static Intent started(Class<?> cls) {
        // getNextStartedActivity takes the oldest start not yet read from the shadow's queue, so a
        // start a job never checks is what the next call finds.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", i);
        // Only the component's class name is compared, and the extras are left for the caller to
        // check.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The text a view shows, with its shown children's, one piece a line. */
    static String text(View v) {
        // Null, hidden and gone views add nothing, so a row's text lists only what a user would
        // see.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        // A TextView ends the recursion with its text and a newline. For example, a row with
        // visible texts "A" and "3" gives "A\n3\n". Buttons and EditTexts are TextViews too and
        // are read the same way.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        // Children are read depth first in index order, so the lines follow layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** What row pos of a list shows. */
    static String row(AdapterView<?> lv, int pos) {
        // Asks the adapter for a fresh view with no recycled one, so the row reflects the
        // adapter's current data even if it was never laid out on screen.
        return text(lv.getAdapter().getView(pos, null, lv));
    }

    static void tap(AdapterView<?> lv, int pos) {
        // Gives performItemClick the adapter-made view, the position and its id, the same
        // arguments the item listener gets from a real tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends a DOWN and then an UP at (5,5), 10 ms apart, straight to the view, which a view
        // that reacts to touch (like the banner pager below) reads as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static int count(AdapterView<?> lv) {
        // An AdapterView with no adapter yet counts as empty, so await conditions can poll a list
        // before its data arrives.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    static <V extends View> V in(Fragment f, int id) {
        // The fragment's view must exist, because a fragment with no view makes this call throw.
        return f.getView().findViewById(id);
    }

    static String title(AppCompatActivity a) {
        // String.valueOf turns a null title into "null", so a missing title fails the equals check
        // instead of throwing.
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    static Intent more(Fragment f, int section, Class<?> opens) {
        // Each home section layout has its own tv_more, so the section id picks which one is
        // clicked.
        in(f, section).findViewById(R.id.tv_more).performClick();
        return started(opens);
    }

    static NewsDetailActivity newsShows(String title) throws InterruptedException {
        NewsDetailActivity d = next(NewsDetailActivity.class);
        // The detail fills its content after it opens, so the check waits until the title view's
        // text contains the expected title.
        await("news " + title, () -> text(d.findViewById(R.id.tv_title)).contains(title));
        return d;
    }

    // ---- jobs

    @Test
    public void gameCenterShowsTabsMenuAdsAndLogsInAgain() throws Exception {
        // The blocking login runs before the main screen is built, so the screen starts with an
        // earlier session already in place.
        LoginTask.getHttpData("starpilot", "pilot123", null).toBlocking().first(); // an earlier session's login
        // Only create() runs at this point, and the rest of the lifecycle runs below once the
        // login has finished.
        ActivityController<GameMainActivity> started = Robolectric.buildActivity(GameMainActivity.class, intent(GameMainActivity.class)).create();
        await("login at start", () -> MyApplication.getContext().getCurrentUser() != null);
        awaitQuiet(); // its login_success has gone out before 我的 exists
        GameMainActivity a = started.start().postCreate(null).resume().visible().get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText());
        // Tab titles are joined with no separator, so this checks every tab name and their order
        // in one comparison.
        assertEquals("首页分类排行我的活动", titles.toString());
        assertEquals("10001", MyApplication.getContext().getUid());
        assertEquals("uid:10001", text(mine(a).findViewById(R.id.tv_id)).trim());
        await("recommended games on 我的", () -> count(in(fragment(a, MineFragment.class), R.id.gv_recommend_game)) == 4);

        // The ad dialog opens on its own once the main screen is up.
        await("ad dialog", () -> shownDialog(AdsPushDialog.class) != null);
        Dialog ads = shownDialog(AdsPushDialog.class);
        AdapterView<?> adGames = ads.findViewById(R.id.lv);
        assertEquals(2, count(adGames));
        assertTrue(row(adGames, 0).contains("方块消消乐"));
        // The banner and each ad row open the game zone with their own game's id, checked here as
        // 1 and 4.
        ads.findViewById(R.id.iv_banner).performClick();
        assertEquals(1, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        tap(adGames, 1);
        assertEquals(4, started(GameZoneActivity.class).getIntExtra("game_id", -1));

        // Each toolbar menu item starts its own screen, and each start is checked before the next
        // click.
        shadowOf(a).clickMenuItem(R.id.menu_main_search);
        started(SearchActivity.class);
        shadowOf(a).clickMenuItem(R.id.menu_main_gift);
        started(BoxNumberActivity.class);
        shadowOf(a).clickMenuItem(R.id.menu_main_dl_manage);
        started(DlManageActivity.class);

        // Shown once a day: a second start the same day asks for no ad.
        int shown = ShadowDialog.getShownDialogs().size();
        // The sdk_open_gift action makes the second start open the gift screen right away.
        GameMainActivity again = launch(GameMainActivity.class, intent(GameMainActivity.class).setAction("sdk_open_gift"));
        started(BoxNumberActivity.class);
        await("home of the second start", () -> count(in(fragment(again, HomeFragment.class), R.id.lv_news)) > 0);
        // Runs half a second of posted main-looper work, so an ad dialog shown late would already
        // be counted before the comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void homeTabShowsSectionsAndOpensTheirScreens() throws Exception {
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        HomeFragment home = fragment(a, HomeFragment.class);
        AdapterView<?> gifts = in(home, R.id.lv_hot_gift), news = in(home, R.id.lv_news), newGames = in(home, R.id.gv_new_game),
                nice = in(home, R.id.gv_nice_game), servers = in(home, R.id.lv_open_server);
        // The open-server list is the awaited condition, and the other sections are then read
        // without waiting.
        await("home sections", () -> count(servers) > 0);
        assertTrue(row(gifts, 0).contains("礼包"));
        // Only the first news row's title view is compared, since the row holds other texts as
        // well.
        assertEquals("魔域远征今日开启内测", text(news.getAdapter().getView(0, null, news).findViewById(R.id.tv_title)).trim());
        assertEquals(4, count(newGames));
        assertEquals(4, count(nice));
        assertTrue(row(servers, 0).contains("群雄58服"));
        // The BannerLayout's first child is its ViewPager, whose adapter count is the number of
        // banner pages.
        ViewPager banner = (ViewPager) ((BannerLayout) in(home, R.id.banner)).getChildAt(0);
        assertEquals(4, banner.getAdapter().getCount());

        touch(banner); // on the page shown, which turns every few seconds
        // Whichever page is current at the touch picks the game id, so the array maps pages 0 to 3
        // to their ids. For example, page 2 expects 2, and the check holds whichever page the
        // pager has turned to.
        assertEquals(new int[] {1, 4, 2, 6}[banner.getCurrentItem()], started(GameZoneActivity.class).getIntExtra("game_id", -1));
        in(home, R.id.iv_recommend).performClick();
        assertEquals(1, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        tap(newGames, 0);
        assertEquals(3, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        tap(nice, 1);
        assertEquals(4, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        tap(servers, 1);
        assertEquals(2, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        tap(news, 0);
        newsShows("魔域远征今日开启内测");

        // Each section's more link starts its full list. The new-game and nice-game lists are the
        // same activity, told apart by a boolean extra.
        more(home, R.id.section_hot_gift, BoxNumberActivity.class);
        more(home, R.id.section_news, NewsListActivity.class);
        assertTrue(more(home, R.id.section_new_game, GameListActivity.class).getBooleanExtra("is_new_game", false));
        assertTrue(more(home, R.id.section_nice_game, GameListActivity.class).getBooleanExtra("is_nice_game", false));
        more(home, R.id.section_open_server, OpenServerListActivity.class);
    }

    @Test
    public void categoryTabListsTheTappedCategorysGames() throws Exception {
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        AdapterView<?> grid = in(fragment(a, CategoryFragment.class), R.id.gv_category);
        await("categories", () -> count(grid) == 3);
        assertTrue(row(grid, 1).contains("策略塔防"));
        tap(grid, 1);
        GameListActivity list = next(GameListActivity.class);
        assertEquals("策略塔防", title(list));
        AdapterView<?> lv = list.findViewById(R.id.lv);
        // More than one row means the games have arrived, since the list ends with a footer row
        // after them.
        await("games of the category", () -> count(lv) > 1);
        assertTrue(row(lv, 0).contains("三国烽火"));
        assertTrue(row(lv, 1).contains("塔防要塞"));
        assertTrue(row(lv, 2).contains("没有更多了"));
    }

    @Test
    public void rankingsTabListsByDownloadsAndDownloads() throws Exception {
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        AdapterView<?> lv = in(fragment(a, RankingsFragment.class), R.id.lv);
        await("rankings", () -> count(lv) > 1);
        // The rank number comes before the name in the row's text, so startsWith checks both the
        // rank and the order.
        assertTrue(row(lv, 0).startsWith("1\n方块消消乐"));
        assertTrue(row(lv, 1).startsWith("2\n星海征途"));
        // Row 8 is the footer after the ranked games in rows 0 to 7.
        assertTrue(row(lv, 8).contains("没有更多了"));

        // Wi-Fi is turned on before the download control is tapped.
        onWifi();
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("下载", ((TextView) row.findViewById(R.id.tv_download)).getText());
        row.findViewById(R.id.tv_download).performClick();
        // The started service intent carries the game as a Serializable extra, and the first
        // ranked game has id 7.
        Intent dl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), dl.getComponent().getClassName());
        assertEquals("dl_filter", dl.getAction());
        assertEquals(7, ((com.dordavex.gameintro.model.Game) dl.getSerializableExtra("game")).id);
    }

    @Test
    public void gameListsShowNiceGamesOpenServersAndNews() throws Exception {
        GameListActivity nice = launch(GameListActivity.class, intent(GameListActivity.class).putExtra("is_nice_game", true));
        assertEquals("精品游戏", title(nice));
        AdapterView<?> games = nice.findViewById(R.id.lv);
        await("nice games", () -> count(games) > 1);
        assertEquals(5, count(games)); // four games and the footer
        tap(games, 3);
        assertEquals(6, started(GameZoneActivity.class).getIntExtra("game_id", -1));
        // The is_new_game extra on its own changes the title of the same activity.
        assertEquals("新游推荐", title(launch(GameListActivity.class, intent(GameListActivity.class).putExtra("is_new_game", true))));

        OpenServerListActivity open = launch(OpenServerListActivity.class, intent(OpenServerListActivity.class));
        AdapterView<?> servers = open.findViewById(R.id.lv);
        await("open servers", () -> count(servers) > 1);
        // (?s) lets .* cross line breaks, so the row must show the game, then a line ending in a
        // time shaped like 12-31 09:00, then the server name.
        assertTrue(row(servers, 0).matches("(?s)星海征途\n.*\\d\\d-\\d\\d \\d\\d:\\d\\d\n双线12服\n.*"));

        NewsListActivity list = launch(NewsListActivity.class, intent(NewsListActivity.class));
        AdapterView<?> news = list.findViewById(R.id.lv);
        await("news", () -> count(news) > 2);
        // Row 0 of the news list is a wrapper whose first child is the banner pager, not a news
        // item.
        ViewPager banner = (ViewPager) ((ViewGroup) news.getAdapter().getView(0, null, news)).getChildAt(0);
        assertEquals(4, banner.getAdapter().getCount());
        assertTrue(row(news, 2).contains("三国烽火周年庆活动预告"));
        assertTrue(row(news, 5).contains("没有更多了"));
        tap(news, 0); // the banner's row opens no news
        // A null here means the queue is empty, so the tap on the banner row started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(news, 2);
        newsShows("三国烽火周年庆活动预告");
    }

    @Test
    public void listsShowTheirFailWhenTheBackendAnswersAnErrorPage() throws Exception {
        // Marks the three list paths as down.
        TestBackend.seed(s -> s.put("down", new org.json.JSONArray().put("/Box/Game/GameList").put("/Box/Game/ServerList").put("/Box/News/Index")));
        for (Class<?> cls : new Class<?>[] {GameListActivity.class, OpenServerListActivity.class, NewsListActivity.class}) {
            AdapterView<?> lv = launch(cls.asSubclass(android.app.Activity.class), intent(cls)).findViewById(R.id.lv);
            // The last row is read on each poll, so the wait ends when the footer shows 网络不给力 with
            // nothing after it.
            await(cls.getSimpleName() + " fails", () -> row(lv, count(lv) - 1).equals("网络不给力\n"));
        }
    }

    @Test
    public void searchKeepsOneHotAndOneResultPaneWhenRecreated() throws Exception {
        // recreate() destroys the activity and builds it again from its saved state, and the check
        // below asks for exactly two fragments afterwards.
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent(SearchActivity.class)).setup().recreate().get();
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        View bar = a.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.et_search)).setText("星海");
        bar.findViewById(R.id.tv_search).performClick();
        SearchListFragment found = fragment(a, SearchListFragment.class);
        AdapterView<?> lv = in(found, R.id.lv);
        await("results", () -> count(lv) == 1);
        // The result pane is shown and the hot pane hidden, so the search switched the panes the
        // recreated activity holds.
        assertTrue(fragment(a, HotSearchFragment.class).isHidden() && !found.isHidden());
    }

    @Test
    public void searchShowsHotGamesAndFindsByKeyword() throws Exception {
        SearchActivity a = launch(SearchActivity.class, intent(SearchActivity.class));
        View bar = a.getSupportActionBar().getCustomView();
        EditText box = bar.findViewById(R.id.et_search);
        HotSearchFragment hot = fragment(a, HotSearchFragment.class);
        SearchListFragment found = fragment(a, SearchListFragment.class);
        RecyclerView grid = in(hot, R.id.rv_search);
        // The grid shows six games at a time, and tv_change swaps in a different batch.
        await("hot games", () -> grid.getChildCount() == 6);
        String first = text(grid);
        in(hot, R.id.tv_change).performClick();
        await("next batch", () -> grid.getChildCount() == 6 && !text(grid).equals(first));
        assertEquals("塔防要塞", text(grid.getChildAt(0)).trim()); // the seventh by downloads
        grid.getChildAt(0).performClick();
        assertEquals(5, started(GameZoneActivity.class).getIntExtra("game_id", -1));

        bar.findViewById(R.id.tv_search).performClick();
        // The empty-box toast appears at once, with no wait needed.
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        box.setText("星海");
        bar.findViewById(R.id.tv_search).performClick();
        AdapterView<?> lv = in(found, R.id.lv);
        await("results", () -> count(lv) == 1);
        assertTrue(hot.isHidden() && !found.isHidden());
        assertTrue(row(lv, 0).contains("星海征途"));
        box.setText("没有这个游戏");
        bar.findViewById(R.id.tv_search).performClick();
        await("no results", () -> "搜索不到相关游戏".equals(ShadowToast.getTextOfLatestToast()));
        box.setText("");
        // Clearing the box swaps the panes back, and idle() runs the work that text change posted
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!hot.isHidden() && found.isHidden());
    }

    @Test
    public void gameZoneShowsDetailStrategiesAndGifts() throws Exception {
        GameZoneActivity a = launch(GameZoneActivity.class, intent(GameZoneActivity.class).putExtra("game_id", 1));
        await("zone title", () -> title(a).equals("星海征途专区"));
        assertTrue(text(a.findViewById(R.id.tv_concat)).startsWith("角色扮演|公测|0."));
        assertEquals("大于15230次下载", text(a.findViewById(R.id.tv_dl_num)).trim());
        ZoneDetailFragment detail = fragment(a, ZoneDetailFragment.class);
        assertTrue(text(in(detail, R.id.tv_intro)).contains("驾驶星舰"));
        // The ad strip is read right after the title wait, with no wait of its own.
        assertEquals(3, ((RecyclerView) in(detail, R.id.rv_ad)).getAdapter().getItemCount());
        AdapterView<?> related = in(detail, R.id.gv_recommend_game);
        await("related games", () -> count(related) == 4);
        assertTrue(row(related, 0).contains("龙城传说"));

        AdapterView<?> raiders = in(fragment(a, ZoneStrategyFragment.class), R.id.lv);
        // Strategies and gifts are in their own fragments and load apart from the detail, so each
        // is awaited.
        await("strategies", () -> count(raiders) == 3);
        assertTrue(row(raiders, 1).contains("星海征途舰船改装推荐"));
        AdapterView<?> gifts = in(fragment(a, ZoneGiftFragment.class), R.id.lv);
        await("gifts", () -> count(gifts) == 2);
        assertTrue(row(gifts, 0).contains("星海征途新手礼包"));
        // Tapping a strategy opens it in the news detail screen.
        tap(raiders, 0);
        newsShows("星海征途新手入门全攻略");
    }
}
