/*
 * Drives the gift screens through the shared steps: a test launches an activity, finds a
 * fragment's list by class, and waits on the main looper until the backend's answers fill it. Rows
 * are read as the pipe-joined texts of their visible TextViews. A draw is gated in order: it needs
 * a logged-in user, then an installed game, and only then shows a code dialog. The drawn code then
 * appears in the zone row, the code box, 我的礼包 and on a second draw of the same gift. A gift seeded
 * with no codes left is refused.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.dordavex.gameintro.activity.BoxNumberActivity;
import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.fragment.GiftCodeBoxFragment;
import com.dordavex.gameintro.fragment.GiftSendCenterFragment;
import com.dordavex.gameintro.fragment.HomeFragment;
import com.dordavex.gameintro.fragment.ZoneGiftFragment;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DlManager;
import com.dordavex.gameintro.view.GiftCodeDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8, jobs 6-7: the gift center and its code box, and drawing a gift. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest extends JobSteps {

    @Test
    public void giftCenterListsAllGiftsAndTheCodeBoxIsEmptyLoggedOut() throws Exception {
        GameMainActivity main = launch(GameMainActivity.class);
        click(mine(main).findViewById(R.id.section_recent_gift), R.id.tv_more); // 我的礼包's "more"
        BoxNumberActivity box = next(BoxNumberActivity.class);
        // The 我的礼包 "more" link opens the box on pager index 1, not its first page.
        assertEquals(1, ((ViewPager) box.findViewById(R.id.vp)).getCurrentItem());
        ListView center = list(box, GiftSendCenterFragment.class), codes = list(box, GiftCodeBoxFragment.class);
        // The count of 5 includes the list's end row, whose text the assertion on index 4 reads.
        await("gifts", () -> center.getCount() == 5);
        List<String> rows = rows(center);
        // The first row carries one more leading text than the row at index 2, so the two gift
        // rows do not have the same layout of visible texts.
        assertEquals("推荐|星海征途新手礼包|钻石x100，护盾强化石x5|剩余100%|领取|", rows.get(0));
        assertEquals("萌宠大冒险萌新礼包|宠物口粮x10，金币x5000|剩余100%|领取|", rows.get(2));
        assertEquals("没有更多了|", rows.get(4));
        // Logged out, the code box holds only its empty-state row, so the list's toString is that
        // single text in brackets.
        assertEquals("[没有数据|]", rows(codes).toString());
    }

    @Test
    public void drawAGiftShowsItsCodeMarksTheRowAndUpdatesCodeBoxAndMine() throws Exception {
        GameZoneActivity zone = launch(GameZoneActivity.class, zoneGifts(2));
        ListView gifts = list(zone, ZoneGiftFragment.class);
        await("zone gifts", () -> gifts.getCount() == 2);
        // Before login the tap only toasts and shows no dialog.
        take(gifts, 0);
        awaitToast("登录后才能领取");

        // The zone screen stays alive, and its list is tapped again after login without being
        // reloaded.
        GameMainActivity main = loginOnMine("starpilot", "pilot123");
        take(gifts, 0);
        awaitToast("安装游戏才能领取");
        // The code box is opened before the draw, so the later assertion on it shows that it
        // refreshes without a relaunch.
        BoxNumberActivity box = launch(BoxNumberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoxNumberActivity.class).putExtra("page_item", 1));
        ListView codes = list(box, GiftCodeBoxFragment.class);
        await("empty code box", () -> rows(codes).toString().contains("没有数据"));

        // Records a finished download and announces the package, which the next tap's install
        // check relies on.
        installGame(2, "龙城传说", "com.example.dragoncity");
        take(gifts, 0);
        await("code dialog", () -> shownDialog(GiftCodeDialog.class) != null);
        GiftCodeDialog dialog = shownDialog(GiftCodeDialog.class);
        View d = dialog.getWindow().getDecorView();
        assertEquals("LC1S5X9P", text(d, R.id.tv_code));
        click(d, R.id.btn_copy);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LC1S5X9P", clip.getPrimaryClip().getItemAt(0).getText().toString());
        awaitToast("已复制到剪切板");
        click(d, R.id.iv_close);
        // getView with a null convertView builds a new row from the adapter's current data, so it
        // shows the state after the draw rather than a row drawn earlier.
        View row = gifts.getAdapter().getView(0, null, gifts);
        assertEquals("已领取", text(row, R.id.tv_get));
        assertFalse(row.findViewById(R.id.tv_get).isEnabled());
        await("code box", () -> rows(codes).get(0).equals("龙城传说攻城礼包|LC1S5X9P|"));
        ListView recent = mine(main).findViewById(R.id.lv_recent_gift);
        await("我的礼包", () -> recent.getCount() == 1 && rows(recent).get(0).equals("龙城传说攻城礼包|LC1S5X9P|"));

        // A new zone screen loads its gifts again, so its claimed label comes from the fresh load,
        // not from the first screen's adapter.
        ListView again = list(launch(GameZoneActivity.class, zoneGifts(2)), ZoneGiftFragment.class);
        await("zone gifts again", () -> again.getCount() == 2);
        assertEquals("已领取", text(again.getAdapter().getView(0, null, again), R.id.tv_get));

        ListView hot = fragment(main, HomeFragment.class).getView().findViewById(R.id.lv_hot_gift); // loaded before the draw
        // The home row still reads unclaimed because it was built from data loaded earlier.
        int pos = rows(hot).indexOf("龙城传说攻城礼包|攻城锤x1，强化石x20|剩余100%|领取|");
        take(hot, pos);
        await("same code again", () -> shownDialog(GiftCodeDialog.class) != null);
        // Drawing the same gift again shows the code already drawn rather than a new one.
        assertEquals("LC1S5X9P", text(shownDialog(GiftCodeDialog.class).getWindow().getDecorView(), R.id.tv_code));
    }

    @Test
    public void aGiftWithNoCodesLeftIsRefusedAndStaysUnclaimed() throws Exception {
        // Empties the codes of the gift at index 3 of the seeded gifts, which this test relies on
        // being the first gift in game 2's zone.
        TestBackend.seed(s -> s.getJSONArray("gifts").getJSONObject(3).put("codes", new org.json.JSONArray()));
        ListView gifts = list(launch(GameZoneActivity.class, zoneGifts(2)), ZoneGiftFragment.class);
        await("zone gifts", () -> gifts.getCount() == 2);
        loginOnMine("starpilot", "pilot123");
        installGame(2, "龙城传说", "com.example.dragoncity");
        take(gifts, 0);
        // This toast is reached only after both the login and install gates pass.
        awaitToast("礼包已领完");
        assertEquals(null, shownDialog(GiftCodeDialog.class));
        // After the refusal the row keeps its unclaimed label.
        assertEquals("领取", text(gifts.getAdapter().getView(0, null, gifts), R.id.tv_get));
    }

    // ---- steps

    static Intent zoneGifts(int gameId) {
        // game_id picks the game, and page_item 2 selects the zone's gift page.
        return new Intent(RuntimeEnvironment.getApplication(), GameZoneActivity.class).putExtra("game_id", gameId).putExtra("page_item", 2);
    }

    static ListView list(AppCompatActivity activity, Class<? extends Fragment> cls) {
        // Each list fragment here is expected to hold its ListView under id lv. fragment() throws
        // an AssertionError if the activity has no fragment of that class.
        return fragment(activity, cls).getView().findViewById(R.id.lv);
    }

    /** Taps 领取 on a row as the list shows it. */
    static void take(ListView list, int position) {
        // Clicks tv_get on a freshly built row, so the click listener that the adapter binds for
        // that position runs.
        list.getAdapter().getView(position, null, list).findViewById(R.id.tv_get).performClick();
    }

    /**
     * The game was downloaded (its row as a finished download leaves it) while the app's download service runs;
     * the phone installs the package and announces it.
     */
    static void installGame(int id, String name, String pkg) {
        // Order matters: the download record and the running service exist before the broadcast,
        // and the looper is idled so the broadcast is delivered before this returns.
        Game game = new Game();
        game.id = id;
        game.name = name;
        game.packageName = pkg;
        game.dlState = DlManager.StateCode.INSTALL;
        DlGameDao.insertGame(game);
        Robolectric.buildService(MyService.class).create();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The package is registered with the package manager before the broadcast, so code that
        // checks the install when it hears the broadcast finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
