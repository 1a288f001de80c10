/*
 * Drives the download features end to end under Robolectric. Game zone and game list screens start
 * downloads, the download manager's two pages show them, and installs and launches are observed
 * through the shadow package manager. Settings toggles govern mobile-data downloading, APK
 * deletion and the update prompt. MyService is fed by deliverServices, which runs on every poll of
 * until and keeps one ServiceController in the static service field, so each test calls appStarted
 * before it relies on the service. While a test holds the DlGameDao class lock, transient labels
 * such as 暂停 and 等待 can be observed; backend effects are read back with post.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavex.gameintro.activity.DlManageActivity;
import com.dordavex.gameintro.activity.GameListActivity;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.activity.MainActivity;
import com.dordavex.gameintro.activity.SettingActivity;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.Update;
import com.dordavex.gameintro.stub.StubServer;
import com.dordavex.gameintro.task.CheckUpdateTask;
import com.dordavex.gameintro.task.LoginTask;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.view.UpdateDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends JobSteps {
    /**
     * This is the running MyService controller, or null when none runs. deliverServices sets it
     * and clears it once the service stops itself, and appStarted also resets it.
     */
    static ServiceController<MyService> service;
    /**
     * This counter is only ever incremented, so each startCommand gets a new start id.
     */
    static int startId;

    @Test
    public void zoneDownloadReachesTheManagerAndOffersInstall() throws Exception {
        // The backend's count is read first, so the last check expects exactly one more download
        // for game 1.
        int before = downloads(1);
        appStarted();
        onWifi();
        GameZoneActivity zone = zone(1, "星海征途");
        TextView control = zone.findViewById(R.id.tv_download);
        assertEquals("下载", control.getText().toString());

        ListView downloading;
        synchronized (DlGameDao.class) { // the download is held before its first byte until the block ends
            assertTrue(zone.findViewById(R.id.btn_download).performClick());
            // Inside the lock the control reaches 暂停 but no bytes can arrive, so the manager page
            // opened next must still list the game as downloading.
            until(() -> "暂停".contentEquals(control.getText()));
            downloading = list(Robolectric.buildActivity(DlManageActivity.class).setup().get(), 0);
            until(() -> shows(downloading, "星海征途", "暂停"));
        }
        // Once the lock is released the download completes, and both the zone control and the
        // manager row must switch to 安装.
        until(() -> "安装".contentEquals(control.getText()) && shows(downloading, "星海征途", "安装"));
        assertEquals(100, ((ProgressBar) row(downloading, "星海征途").findViewById(R.id.pb_progress)).getProgress());
        File apk = FileUtils.getGameFile(1, "星海征途");
        // The file on disk must match, byte for byte, a direct fetch of the same URL from the stub
        // server.
        assertArrayEquals(fetch("http://dl.gamebox.example/game/starsea.apk"), Files.readAllBytes(apk.toPath()));
        assertEquals(Uri.fromFile(apk), installIntent().getData());
        // The download count is polled because it may reach the backend after the file is already
        // complete.
        until(() -> downloads(1) == before + 1);
    }

    @Test
    public void twoRunAThirdWaitsPausedOnesResumeAndAStartResumesTheUnfinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = appStarted();
        onWifi();
        ListView lv = Robolectric.buildActivity(GameListActivity.class,
                new Intent(app, GameListActivity.class).putExtra("is_new_game", true)).setup().get().findViewById(R.id.lv);
        until(() -> shows(lv, "极速飞车", "下载"));

        synchronized (DlGameDao.class) { // the downloads are held before their first byte until the block ends
            // There are three taps but only two run: the first two show 暂停 and the third shows 等待,
            // as the wait below expects.
            tap(lv, "魔域远征");
            tap(lv, "塔防要塞");
            tap(lv, "萌宠大冒险");
            until(() -> shows(lv, "魔域远征", "暂停") && shows(lv, "塔防要塞", "暂停") && shows(lv, "萌宠大冒险", "等待"));
            // Pausing 魔域远征 frees a slot, so the waiting 萌宠大冒险 starts and the paused game offers
            // 继续.
            tap(lv, "魔域远征");
            until(() -> shows(lv, "魔域远征", "继续") && shows(lv, "萌宠大冒险", "暂停"));
        }
        until(() -> shows(lv, "塔防要塞", "安装") && shows(lv, "萌宠大冒险", "安装"));
        // The two running games finish after the lock is released, but the paused game stays
        // paused until it is tapped again.
        assertEquals("继续", control(lv, "魔域远征").getText().toString());
        tap(lv, "魔域远征");
        until(() -> shows(lv, "魔域远征", "安装"));
        File apk3 = FileUtils.getGameFile(3, "魔域远征");
        assertArrayEquals(fetch("http://dl.gamebox.example/game/demonrealm.apk"), Files.readAllBytes(apk3.toPath()));
        assertEquals(Uri.fromFile(apk3), installIntent().getData());

        synchronized (DlGameDao.class) {
            tap(lv, "极速飞车");
            until(() -> shows(lv, "极速飞车", "暂停"));
            // Back is pressed twice on MainActivity while 极速飞车 is still held before its first
            // byte, and the wait below expects this to stop MyService.
            for (int i = 0; i < 2; i++) main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            until(() -> service == null); // "close_app" stopped the service
        }
        awaitQuiet(); // the paused download has stopped before the app starts again
        // The file is only located here; the new start is expected to finish the unfinished
        // download and then open the installer on its own.
        File apk = FileUtils.getGameFile(8, "极速飞车");
        appStarted();
        // No tap comes before this wait, so the activity started must come from the restarted app
        // resuming the stored download.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(apk), installIntent().getData());
        assertArrayEquals(fetch("http://dl.gamebox.example/game/speedcar.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installedGameOpensIsReportedAndFallsBackToInstallOnceRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        appStarted();
        onWifi();
        TextView control = zone(7, "方块消消乐").findViewById(R.id.tv_download);
        assertEquals("下载", control.getText().toString());
        assertTrue(control.performClick());
        until(() -> "安装".contentEquals(control.getText()));
        File apk = FileUtils.getGameFile(7, "方块消消乐");
        assertEquals(Uri.fromFile(apk), installIntent().getData());

        // Simulates the installer, and the package-added broadcast must turn the control into 打开.
        install("com.example.blockpop", "方块消消乐");
        until(() -> "打开".contentEquals(control.getText()));
        MyApplication.getContext().setUser(LoginTask.getHttpData("starpilot", "pilot123", null).toBlocking().first()); // signed in, as the login dialog does
        control.performClick();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.example.blockpop", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Opening the game while signed in must add game 7 to the recent games the backend returns
        // for uid 10001.
        until(() -> recentGames("10001").contains(7));

        // the game is removed; its package file stays
        shadowOf(app.getPackageManager()).deletePackage("com.example.blockpop");
        // The package is gone but the APK remains, so 打开 must fall back to the installer, show a
        // toast and reset the label to 安装.
        control.performClick();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(apk), installIntent().getData());
        assertEquals("游戏被卸载", ShadowToast.getTextOfLatestToast());
        assertEquals("安装", control.getText().toString());
    }

    @Test
    public void downloadManagerListsUnfinishedAndFinishedGamesWithTheirControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        appStarted();
        onWifi();
        ListView lv = Robolectric.buildActivity(GameListActivity.class,
                new Intent(app, GameListActivity.class).putExtra("is_nice_game", true)).setup().get().findViewById(R.id.lv);
        until(() -> shows(lv, "龙城传说", "下载"));
        tap(lv, "龙城传说");
        until(() -> shows(lv, "龙城传说", "安装"));
        // 三国烽火 is started and paused before any byte arrives, so it stays unfinished with zero
        // progress.
        synchronized (DlGameDao.class) {
            tap(lv, "三国烽火");
            until(() -> shows(lv, "三国烽火", "暂停"));
            tap(lv, "三国烽火");
            until(() -> shows(lv, "三国烽火", "继续"));
        }
        // Earlier installer launches are cleared, so installIntent below sees only the one started
        // from the manager's finished page.
        shadowOf(app).clearNextStartedActivities();
        // This is the baseline count of the backend's pageView reports keyed "7"; the end of the
        // test expects exactly one more.
        int views = StubServer.reports("pageView", "7");

        Activity manager = Robolectric.buildActivity(DlManageActivity.class).setup().get();
        ListView downloading = list(manager, 0), finished = list(manager, 1);
        until(() -> shows(downloading, "三国烽火", "继续") && shows(finished, "龙城传说", "安装"));
        // Each game appears only on its own page: the finished game is absent from the downloading
        // list, and the unfinished game is absent from the finished list.
        assertEquals(Arrays.asList(null, null), Arrays.asList(row(downloading, "龙城传说"), row(finished, "三国烽火")));
        assertEquals(0, ((ProgressBar) row(downloading, "三国烽火").findViewById(R.id.pb_progress)).getProgress());
        tap(finished, "龙城传说");
        assertEquals(Uri.fromFile(FileUtils.getGameFile(2, "龙城传说")), installIntent().getData());
        install("com.example.dragoncity", "龙城传说");
        until(() -> shows(finished, "龙城传说", "打开"));
        // Tapping 继续 on the manager's page resumes the paused game and runs it to completion.
        tap(downloading, "三国烽火");
        until(() -> shows(downloading, "三国烽火", "安装"));
        until(() -> StubServer.reports("pageView", "7") == views + 1);
    }

    @Test
    public void settingsKeepTheirValuesGovernWhatTheyNameAndClearCacheEmptiesTheImageCaches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] ids = {R.id.switch_download, R.id.switch_delete_apk, R.id.switch_push_msg};
        assertEquals(Arrays.asList(true, false, true), checked(settings, ids));
        // One click on each switch flips its value; the activity is rebuilt next to prove the new
        // values were stored, not just shown.
        for (int id : ids) settings.findViewById(id).performClick();
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(Arrays.asList(false, true, false), checked(settings, ids));

        // the update check as MainActivity joins it: CheckUpdateTask's answer handed to an UpdateDialog
        Update update = CheckUpdateTask.getHttpData().toBlocking().first();
        UpdateDialog prompt = new UpdateDialog(settings);
        // switch_push_msg is now off, so updateView leaves the prompt hidden; after the switch is
        // turned back on, the same call shows it.
        prompt.updateView(update, false);
        assertFalse(prompt.isShowing());
        settings.findViewById(R.id.switch_push_msg).performClick();
        prompt.updateView(update, false);
        assertTrue(prompt.isShowing());

        appStarted(); // on mobile data, Robolectric's default network
        ListView lv = Robolectric.buildActivity(GameListActivity.class,
                new Intent(app, GameListActivity.class).putExtra("category_id", 3)).setup().get().findViewById(R.id.lv);
        ImageLoader images = ImageLoader.getInstance();
        String icon = "http://img.gamebox.example/game/6/icon.png";
        // The wait lasts until the icon is in both the memory cache and the disk cache, so
        // clearing has something to remove.
        until(() -> shows(lv, "萌宠大冒险", "下载") && cached(images, icon) == 2);
        settings.findViewById(R.id.rl_clear_cache).performClick();
        until(() -> "清除完毕！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cached(images, icon));

        // switch_download was turned off above, so this download goes ahead on mobile data.
        tap(lv, "萌宠大冒险");
        until(() -> shows(lv, "萌宠大冒险", "安装"));
        File apk = FileUtils.getGameFile(6, "萌宠大冒险");
        assertTrue(apk.exists());
        install("com.example.petadventure", "萌宠大冒险");
        // switch_delete_apk is on, so the install is expected to delete the downloaded APK as well
        // as show 打开.
        until(() -> shows(lv, "萌宠大冒险", "打开") && !apk.exists());
        // Turning switch_download back on makes the next tap on mobile data refuse with a toast
        // instead of downloading.
        settings.findViewById(R.id.switch_download).performClick();
        tap(lv, "方块消消乐");
        assertEquals("2G/3G/4G网络不下载游戏", ShadowToast.getTextOfLatestToast());
    }

    // ---- the app's start and its screens

    /** The app's start: MainActivity prepares the folders and sends "dl_init". */
    static ActivityController<MainActivity> appStarted() throws InterruptedException {
        service = null; // a new process: an earlier test's service is not this one's
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This waits until deliverServices has built the service from the intent started by
        // MainActivity.
        until(() -> service != null);
        return main;
    }

    /** Opens the zone of the game and waits until it shows the game (its download control works from then). */
    static GameZoneActivity zone(int id, String name) throws InterruptedException {
        GameZoneActivity zone = launch(GameZoneActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameZoneActivity.class).putExtra("game_id", id));
        // The name is polled because the zone fills its views only after its game data arrives.
        until(() -> name.contentEquals(((TextView) zone.findViewById(R.id.tv_name)).getText()));
        return zone;
    }

    /** In how many of the image caches (memory, disk) the image is. */
    static int cached(ImageLoader images, String url) {
        // The result ranges from 0 to 2: one for a bitmap in the memory cache, plus one if the
        // disk cache's file for the URL exists.
        return (MemoryCacheUtils.findCachedBitmapsForImageUri(url, images.getMemoryCache()).isEmpty() ? 0 : 1)
                + (images.getDiskCache().get(url).exists() ? 1 : 0);
    }

    static List<Boolean> checked(Activity settings, int... ids) {
        List<Boolean> out = new ArrayList<>();
        for (int id : ids) out.add(((CompoundButton) settings.findViewById(id)).isChecked());
        return out;
    }

    /** The list of the download manager's page (0 正在下载, 1 下载完成). */
    static ListView list(Activity dlManage, int page) {
        // The page index is the fragment's position in the fragment manager's list.
        Fragment f = ((DlManageActivity) dlManage).getSupportFragmentManager().getFragments().get(page);
        return f.getView().findViewById(R.id.lv);
    }

    /** The row of the game with this name, scrolled into view as a user does. */
    static View row(ListView lv, String name) {
        for (int p = 0; p < lv.getCount(); p++) {
            Object item = lv.getItemAtPosition(p);
            if (!(item instanceof Game) || !name.equals(((Game) item).name)) continue;
            // A row outside the visible range has no child view, so the list is scrolled to it and
            // the main looper is idled 50 ms to lay it out.
            if (p < lv.getFirstVisiblePosition() || p > lv.getLastVisiblePosition()) {
                lv.setSelection(p);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Child views are indexed from the first visible position; for example, position 7
            // with position 5 first visible is child 2.
            return lv.getChildAt(p - lv.getFirstVisiblePosition());
        }
        // Returning null when the game is absent lets shows return false, so until keeps polling.
        return null;
    }

    static TextView control(ListView lv, String name) {
        View row = row(lv, name);
        return row == null ? null : row.findViewById(R.id.tv_download);
    }

    static boolean shows(ListView lv, String name, String text) {
        TextView c = control(lv, name);
        return c != null && text.contentEquals(c.getText());
    }

    static void tap(ListView lv, String name) {
        // Fails if performClick finds no click listener; a missing row ends in a
        // NullPointerException instead.
        assertTrue(control(lv, name).performClick());
    }

    /** The package installer's intent, the last one started. */
    static Intent installIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = shadowOf(app).getNextStartedActivity(); // the most recent
        // Clearing the queue makes later peeks wait for a new launch rather than see this one
        // again.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(Intent.ACTION_VIEW, last.getAction());
        assertEquals("application/vnd.android.package-archive", last.getType());
        return last;
    }

    // ---- the phone's part and the backend's records

    /** The package installer's part: the game's package with its label and launch activity, then ACTION_PACKAGE_ADDED. */
    static void install(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // Gives the package a MAIN/LAUNCHER activity, which the 打开 path is expected to start, as
        // the launch assertions check.
        ComponentName launch = new ComponentName(pkg, pkg + ".StartActivity");
        pm.addActivityIfNotPresent(launch);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launch, filter);
        // This broadcast is what the screens react to when they switch the control to 打开.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** As the system does: one MyService while it runs, handed a parcelled copy of each intent that started it. */
    static void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Every queued start is drained, so repeated starts reach the single controller in order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of any other service are dropped unprocessed.
            if (!MyService.class.getName().equals(i.getComponent().getClassName())) continue;
            // The round trip through a Parcel gives the service its own Intent copy instead of the
            // object the app still holds.
            Parcel p = Parcel.obtain();
            i.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            // The controller is created only when none exists, so later starts reach the same
            // instance, as on a device.
            if (service == null) service = Robolectric.buildService(MyService.class, copy).create();
            service.withIntent(copy).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and forgotten, so the next start creates
            // a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Pending service starts are delivered before every check, because downloads can only
        // progress while MyService receives its intents.
        assertTrue(TestBackend.waitFor(() -> {
            deliverServices();
            return condition.getAsBoolean();
        }, 15_000));
    }

    static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static JSONObject post(String path, String form) throws Exception {
        // Writing a form body makes this a POST to the stub API, and the reply is parsed as one
        // JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.gamebox.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static List<Integer> recentGames(String uid) {
        try {
            // Takes the id of each entry in Data.RencendGames, keeping the order the backend
            // returns.
            JSONArray games = post("/Box/Accounts/GetAccountRencend", "uid=" + uid).getJSONObject("Data").getJSONArray("RencendGames");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < games.length(); i++) ids.add(games.getJSONObject(i).getInt("id"));
            return ids;
        } catch (Exception e) {
            // Wrapping the exception in an AssertionError lets until conditions call this helper
            // without handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    static int downloads(int gameId) {
        try {
            return post("/Box/Game/Info", "gameId=" + gameId).getJSONObject("Data").getInt("download");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
