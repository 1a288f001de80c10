/*
 * Checks the rules the game-center jobs rest on. Every row that shows a game keeps its download
 * control in step with broadcasts of that game's state, and the home screen fills only the
 * sections an answer carries. Fragments whose views are remade hold one receiver each, and lists
 * and search stop waiting once the backend answers with an error page. The steps here post a state
 * broadcast through LocalBroadcastManager, read a row's download control, find a gift's install
 * flag and count a screen's registered receivers. They reuse the view helpers of
 * GameCenterJobsTest.
 */
package com.dordavex.gameintro;

import static com.dordavex.gameintro.GameCenterJobsTest.*;
import static com.dordavex.gameintro.StartJobsTest.footer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavex.gameintro.activity.*;
import com.dordavex.gameintro.fragment.*;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.view.AdsPushDialog;
import com.dordavex.gameintro.view.BannerLayout;
import com.dordavex.gameintro.view.LoadingDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the rules the game-center jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterRulesTest extends JobSteps {

    /** The download service's report of a game's new state. */
    static void dlState(int gameId, int code) {
        // Sends dl_state with the code and game id the screens read, then idles the main looper so
        // every receiver has run before the caller checks. In these jobs, code -1 gives 暂停, 1
        // gives 安装, 2 gives 打开 and -3 gives 继续.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("dl_state").putExtra("code", code).putExtra("game_id", gameId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String control(AdapterView<?> lv, int pos) {
        // A fresh row from the adapter shows its data after the broadcast, not a view laid out
        // earlier.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tv_download)).getText().toString();
    }

    static boolean installed(AdapterView<?> gifts, int gameId) {
        // Scans the adapter's items rather than rows, skipping any item that is not a Gift, and
        // the first gift of the game decides the result.
        for (int i = 0; i < gifts.getAdapter().getCount(); i++) {
            Object o = gifts.getAdapter().getItem(i);
            if (o instanceof Gift && ((Gift) o).gameId == gameId) return ((Gift) o).isInstall;
        }
        // A game with no gift in the list fails the test instead of reading as not installed.
        throw new AssertionError("no gift of game " + gameId);
    }

    /** As a pager does with a page it no longer keeps: the fragment's view goes and is made again, the fragment stays. */
    static void remakeView(AppCompatActivity host, Class<? extends Fragment> cls) {
        Fragment f = fragment(host, cls);
        // Detaching destroys the fragment's view but keeps the fragment. Each commitNow runs at
        // once, so the attach has rebuilt the view before the method returns.
        host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
    }

    /** How many of this screen's receivers LocalBroadcastManager holds. */
    static int receivers(Class<?> screen) throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection, whose keys are the
        // registered receivers.
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        int n = 0;
        for (Object r : ((Map<?, ?>) f.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).keySet()) {
            // A receiver counts when its class is declared inside the screen class, such as an
            // anonymous or inner receiver.
            if (r != null && r.getClass().getEnclosingClass() == screen) n++;
        }
        return n;
    }

    @Test
    public void gameListsSearchAndOpenServersFollowDlStateOfTheirGame() throws Exception {
        GameListActivity games = launch(GameListActivity.class, intent(GameListActivity.class)
                .putExtra("category_id", 1).putExtra("category_name", "角色扮演"));      // games 1, 2, 3
        OpenServerListActivity open = launch(OpenServerListActivity.class, intent(OpenServerListActivity.class)); // 1, 4, 2, 3, ...
        SearchActivity search = launch(SearchActivity.class, intent(SearchActivity.class));
        View bar = search.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.et_search)).setText("魔域");
        bar.findViewById(R.id.tv_search).performClick();
        AdapterView<?> gl = games.findViewById(R.id.lv), ol = open.findViewById(R.id.lv),
                sl = in(fragment(search, SearchListFragment.class), R.id.lv);
        // Waits until the category list has four rows (three games and a footer), there are more
        // than four servers, and the search has one match.
        await("lists", () -> count(gl) == 4 && count(ol) > 4 && count(sl) == 1);
        // Game 2's controls are saved to show that broadcasts for game 3 leave them unchanged.
        String other = control(gl, 1) + control(ol, 2);

        dlState(3, -1);
        assertEquals("暂停", control(gl, 2));
        assertEquals("暂停", control(ol, 3));
        assertEquals("暂停", control(sl, 0));
        dlState(3, 1);
        assertEquals("安装", control(gl, 2));
        assertEquals("安装", control(ol, 3));
        assertEquals("安装", control(sl, 0));
        assertEquals(other, control(gl, 1) + control(ol, 2)); // game 2 keeps its control
        // Game 4 has two servers in the list, at rows 1 and 5, and both must change.
        dlState(4, 2);
        assertEquals("打开", control(ol, 1));
        assertEquals("打开", control(ol, 5)); // its second server
    }

    @Test
    public void gameCenterHomeRankingsAndAdsFollowDlStateOfTheirGame() throws Exception {
        // Adds a second server for game 4 an hour from now, so the home's server list holds game 4
        // at rows 0 and 1.
        TestBackend.seed(s -> s.getJSONArray("servers").put(new JSONObject().put("gameId", 4).put("serverName", "群雄60服").put("hoursFromNow", 1)));
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        HomeFragment home = fragment(a, HomeFragment.class);
        AdapterView<?> servers = in(home, R.id.lv_open_server), gifts = in(home, R.id.lv_hot_gift),
                ranks = in(fragment(a, RankingsFragment.class), R.id.lv);   // ranks 7, 1, 4, 2, ...; servers 4, 4, 2, 3
        // The ad dialog's list is awaited as well, since it is one of the places checked.
        await("home, rankings and ad", () -> count(servers) == 4 && count(ranks) > 8 && shownDialog(AdsPushDialog.class) != null
                && count(shownDialog(AdsPushDialog.class).findViewById(R.id.lv)) == 2);
        AdapterView<?> ads = shownDialog(AdsPushDialog.class).findViewById(R.id.lv);   // 7, 4
        String other = control(servers, 2) + control(ranks, 0) + control(ads, 0);
        assertFalse(installed(gifts, 4));

        dlState(4, 1);
        assertEquals("安装", control(servers, 0));
        assertEquals("安装", control(servers, 1));
        assertEquals("安装", control(ranks, 2));
        assertEquals("安装", control(ads, 1));
        assertFalse(installed(gifts, 4)); // only an opened game's gifts can be drawn
        dlState(4, 2);
        assertEquals("打开", control(servers, 0));
        assertEquals("打开", control(ranks, 2));
        assertEquals("打开", control(ads, 1));
        // Only after code 2 does game 4's gift read as installed, while game 1's stays not
        // installed.
        assertTrue(installed(gifts, 4));
        assertFalse(installed(gifts, 1));
        // The saved controls of other games' rows stay as they were.
        assertEquals(other, control(servers, 2) + control(ranks, 0) + control(ads, 0));
    }

    @Test
    public void zoneFollowsDlStateOfItsOwnGameOnly() throws Exception {
        GameZoneActivity zone = launch(GameZoneActivity.class, intent(GameZoneActivity.class).putExtra("game_id", 6));
        AdapterView<?> gifts = in(fragment(zone, ZoneGiftFragment.class), R.id.lv);
        TextView top = zone.findViewById(R.id.tv_download), bottom = zone.findViewById(R.id.btn_download);
        await("zone", () -> title(zone).equals("萌宠大冒险专区") && count(gifts) == 2);
        // Both zone controls are saved, so a broadcast for game 7 can be shown to change neither.
        String before = top.getText() + "" + bottom.getText();

        dlState(7, 2);
        assertEquals(before, top.getText() + "" + bottom.getText());
        assertFalse(installed(gifts, 6));
        // Code -3 sets both controls to the same text, but the gift stays not installed.
        dlState(6, -3);
        assertEquals("继续", top.getText().toString());
        assertEquals("继续", bottom.getText().toString());
        assertFalse(installed(gifts, 6));
        dlState(6, 2);
        assertEquals("打开", bottom.getText().toString());
        assertTrue(installed(gifts, 6));
    }

    @Test
    public void homeFillsTheSectionsAnAnswerHasAndKeepsTheOthers() throws Exception {
        TestBackend.seed(s -> { // no gifts and no nice game: the answer has an empty "gift" and "jpGames" and no "xbtj"
            s.put("gifts", new JSONArray());
            JSONArray g = s.getJSONArray("games");
            // Setting isJp to 0 on every game leaves the nice-game section empty.
            for (int i = 0; i < g.length(); i++) g.getJSONObject(i).put("isJp", 0);
        });

        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        HomeFragment home = fragment(a, HomeFragment.class);
        AdapterView<?> servers = in(home, R.id.lv_open_server);
        await("home", () -> count(servers) == 4);
        assertEquals(3, count(in(home, R.id.lv_news)));
        assertEquals(4, count(in(home, R.id.gv_new_game)));
        assertEquals(4, ((android.support.v4.view.ViewPager) ((BannerLayout) in(home, R.id.banner)).getChildAt(0)).getAdapter().getCount());
        assertEquals(0, count(in(home, R.id.lv_hot_gift)));
        assertEquals(0, count(in(home, R.id.gv_nice_game)));
        // With no recommended game, the recommend image gets no click listener.
        assertFalse(in(home, R.id.iv_recommend).hasOnClickListeners());
    }

    @Test
    public void screensWhoseViewIsMadeAgainKeepOneReceiver() throws Exception {
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        GameZoneActivity zone = launch(GameZoneActivity.class, intent(GameZoneActivity.class).putExtra("game_id", 1));
        BoxNumberActivity box = launch(BoxNumberActivity.class, intent(BoxNumberActivity.class));
        DlManageActivity dl = launch(DlManageActivity.class, intent(DlManageActivity.class));
        // Lets the launched screens finish their loads before their views are remade.
        awaitQuiet();
        // Each tab fragment's view is destroyed and remade while the fragment itself stays.
        for (Class<? extends Fragment> tab : List.of(HomeFragment.class, RankingsFragment.class, MineFragment.class)) remakeView(a, tab);
        remakeView(zone, ZoneDetailFragment.class);
        remakeView(zone, ZoneGiftFragment.class);
        remakeView(box, GiftSendCenterFragment.class);
        remakeView(dl, DownloadingFragment.class);
        remakeView(dl, DlFinishFragment.class);
        awaitQuiet();
        for (Class<?> screen : List.of(HomeFragment.class, RankingsFragment.class, MineFragment.class, ZoneDetailFragment.class,
                ZoneGiftFragment.class, GiftSendCenterFragment.class, DownloadingFragment.class, DlFinishFragment.class)) {
            // Exactly one receiver per fragment class means the old view left none behind and the
            // new view did not add a second.
            assertEquals(screen.getSimpleName(), 1, receivers(screen));
        }
        dlState(4, 1); // the remade views still follow their games
        assertEquals("安装", control(in(fragment(a, RankingsFragment.class), R.id.lv), 2));
        assertEquals("安装", control(in(fragment(a, HomeFragment.class), R.id.lv_open_server), 0));
    }

    @Test
    public void leavingTheGameCenterBeforeItsAnswersArriveLeavesNoReceiverBehind() throws Exception {
        // The main screen's whole lifecycle runs while the test holds the HttpClient instance's
        // monitor, so any request that synchronizes on it answers only after the destroy.
        synchronized (HttpClient.getInstance()) { // the backend answers only after the user has left
            Robolectric.buildActivity(GameMainActivity.class, intent(GameMainActivity.class)).setup().pause().stop().destroy();
        }
        // awaitQuiet lets those late answers arrive once the screen is gone.
        awaitQuiet();
        dlState(4, 1); // a later download: the home's late answer had registered a released (null) receiver
    }

    @Test
    public void listsAndSearchStopWaitingWhenTheBackendAnswersWithAnErrorPage() throws Exception {
        // Marks four paths as down: ranking, strategies, gifts and the game list.
        TestBackend.seed(s -> s.put("down", new JSONArray().put("/Box/Index/Ranking").put("/Box/Game/Raiders")
                .put("/Box/Game/Gift").put("/Box/Game/GameList")));
        GameMainActivity a = launch(GameMainActivity.class, intent(GameMainActivity.class));
        GameZoneActivity zone = launch(GameZoneActivity.class, intent(GameZoneActivity.class).putExtra("game_id", 1));
        BoxNumberActivity box = launch(BoxNumberActivity.class, intent(BoxNumberActivity.class));
        SearchActivity search = launch(SearchActivity.class, intent(SearchActivity.class));
        View bar = search.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.et_search)).setText("星海");
        bar.findViewById(R.id.tv_search).performClick();
        // The search shows a loading dialog at once, and it must be gone after the failure.
        assertNotNull(shownDialog(LoadingDialog.class));
        awaitQuiet();
        // Each failed list shows 网络不给力 in its footer.
        assertEquals("网络不给力", footer(in(fragment(a, RankingsFragment.class), R.id.lv)));
        assertEquals("网络不给力", footer(in(fragment(zone, ZoneStrategyFragment.class), R.id.lv)));
        assertEquals("网络不给力", footer(in(fragment(zone, ZoneGiftFragment.class), R.id.lv)));
        assertEquals("网络不给力", footer(in(fragment(box, GiftSendCenterFragment.class), R.id.lv)));
        assertNull(shownDialog(LoadingDialog.class));
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
    }
}
