/*
 * Tests the download machinery beneath the screens: DlManager's running, waiting and pausing
 * queues, DlTask's resumable HTTP transfer, DlGameDao's queries and FileUtils.downloadGame's
 * refusals and fallbacks. Tasks run either directly on the test thread through runToFinish or
 * under the manager's queues. The states helper records each dl_state broadcast as id:code, so a
 * test can check the order of moves. Each game comes from the game factory, where the id fixes the
 * name, package and download URL.
 */
package com.dordavex.gameintro;

import static com.dordavex.gameintro.DownloadJobsTest.appStarted;
import static com.dordavex.gameintro.DownloadJobsTest.fetch;
import static com.dordavex.gameintro.DownloadJobsTest.list;
import static com.dordavex.gameintro.DownloadJobsTest.row;
import static com.dordavex.gameintro.DownloadJobsTest.shows;
import static com.dordavex.gameintro.DownloadJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavex.gameintro.activity.DlManageActivity;
import com.dordavex.gameintro.db.DbManager;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.DlTask;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DlManager;
import com.dordavex.gameintro.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends JobSteps {
    private static final String URL = "http://dl.gamebox.example/game/";

    @Test
    public void managerMovesTasksBetweenItsQueuesStoringAndBroadcastingEachState() throws Exception {
        appStarted();
        List<String> moves = states();
        DlManager m = DlManager.getInstance();
        synchronized (DlGameDao.class) { // the downloads are held before their first byte until the block ends
            // Three tasks compete for two running slots: 1 and 2 start running and 4 waits.
            for (int id : new int[] {1, 2, 4}) m.addNewTask(new DlTask(game(id, -1)));
            assertTrue(m.checkWaitingTask(4)); // waiting -> pausing
            assertTrue(m.checkRunningTask(1)); // running -> pausing; nothing waits, so nothing starts
            assertFalse(m.checkWaitingTask(1));
            assertTrue(m.checkPausingTask(4)); // a slot is free: pausing -> running
            until(() -> moves.size() == 6);
            // Read with the queries below, these codes are -1 for running, -2 for waiting and -3
            // for pausing; each move is broadcast in call order.
            assertEquals(Arrays.asList("1:-1", "2:-1", "4:-2", "4:-3", "1:-3", "4:-1"), moves);
            assertEquals(Arrays.asList(1), ids(DlGameDao.queryGameList(DlManager.StateCode.PAUSING)));
            assertEquals(Arrays.asList(2, 4), ids(DlGameDao.queryGameList(DlManager.StateCode.RUNNING)));
        }
        // With the lock released, 2 and 4 complete, and each adds a code 1 move.
        until(() -> moves.size() == 8);
        assertTrue(moves.containsAll(Arrays.asList("2:1", "4:1")));
        // The finished game has left the running queue, so there is nothing to pause.
        assertFalse(m.checkRunningTask(2));

        // at a start, stored states go back to their queues: running ones run, waiting ones wait, paused ones stay
        DlGameDao.insertGame(game(5, DlManager.StateCode.RUNNING));
        DlGameDao.insertGame(game(6, DlManager.StateCode.WAITING));
        DlGameDao.insertGame(game(7, DlManager.StateCode.PAUSING));
        synchronized (DlGameDao.class) {
            // initQueue rebuilds the queues from the three stored states, which the checks below
            // then find in their matching queues.
            m.initQueue();
            assertTrue(m.checkWaitingTask(6));
            assertTrue(m.checkPausingTask(7)); // one slot is free
            assertTrue(m.checkRunningTask(5));
        }
        // After the lock is released, the resumed game 7 must run to completion.
        until(() -> moves.contains("7:1"));
    }

    @Test
    public void taskResumesFromTheBytesOnDiskRewritesOn200FinishesOn416AndReadsAStreamToItsEnd() throws Exception {
        Game g = game(5, 0);
        DlGameDao.insertGame(g);
        byte[] whole = fetch(g.downloadUrl);
        File apk = FileUtils.getGameFile(5, g.name);
        // Only the first 1000 bytes are kept on disk, so the task must request the rest.
        Files.write(apk.toPath(), Arrays.copyOf(whole, 1000));
        runToFinish(g); // Range from byte 1000, answered 206
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
        // The stored file length must be the full size, not just the 1000-byte remainder fetched.
        assertEquals(whole.length, DlGameDao.queryGameById(5).fileLength);
        runToFinish(g); // the whole file is on disk: 416
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));

        g.downloadUrl = "http://img.gamebox.example/game/5/icon.png"; // a server that ignores Range answers 200
        runToFinish(g);
        // The 200 reply replaces the file completely with the icon's bytes.
        assertArrayEquals(fetch(g.downloadUrl), Files.readAllBytes(apk.toPath()));

        TestBackend.seed(s -> s.put("chunked", new JSONArray().put("/game/5.apk"))); // streamed, with no length
        g.downloadUrl = URL + "5.apk";
        // The file is cut back to 1000 bytes, so the unsized stream must still end with the whole
        // file.
        Files.write(apk.toPath(), Arrays.copyOf(whole, 1000));
        runToFinish(g);
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void daoSplitsGamesByStateAndFindsThemByPackage() {
        // Each game gets its state by position, so game i+1 has states[i].
        int[] states = {-1, -2, -3, 0, 1, 2};
        for (int i = 0; i < states.length; i++) DlGameDao.insertGame(game(i + 1, states[i]));
        // Only negative states count as unfinished, and state 0 appears in neither list.
        assertEquals(Arrays.asList(1, 2, 3), ids(DlGameDao.queryUnfinishGameList()));
        assertEquals(Arrays.asList(5, 6), ids(DlGameDao.queryFinishGameList()));
        assertEquals(Arrays.asList(3), ids(DlGameDao.queryGameList(-3)));
        assertEquals(6, DlGameDao.queryGameIdByPackageName("com.example.game6"));
        // -1 is returned for an unknown package.
        assertEquals(-1, DlGameDao.queryGameIdByPackageName("com.example.none"));
    }

    @Test
    public void downloadIsRefusedWithoutAnAddressOrANetwork() {
        Game g = game(3, 0);
        // With an empty address the download is refused before any network check.
        g.downloadUrl = "";
        FileUtils.downloadGame(g, 5);
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
        g.downloadUrl = URL + "3.apk";
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        FileUtils.downloadGame(g, 5);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start MyService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void installAndOpenFallBackToDownloadingOnceThePackageFileIsGone() throws Exception {
        onWifi();
        List<String> moves = states();
        for (int state : new int[] {1, 2}) { // 安装 with no file; 打开 with the app removed and no file
            Game g = game(state, state);
            DlGameDao.insertGame(g);
            // The package file is missing, so the call must restart the download through a
            // dl_filter start of MyService instead of installing or opening.
            FileUtils.downloadGame(g, 7);
            assertTrue(TestBackend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000));
            Intent dl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("dl_filter", dl.getAction());
            assertEquals(state, ((Game) dl.getSerializableExtra("game")).id);
            // The game's state is reset to 0, and the reset is both broadcast last and stored.
            assertEquals(state + ":0", moves.get(moves.size() - 1));
            assertEquals(0, DlGameDao.queryGameById(state).dlState);
        }
        // The toast comes from the second pass, state 2, where the installed app was missing.
        assertEquals("游戏被卸载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadingPageShowsProgressFromTheBytesOnDiskThenFromProgressMessages() throws Exception {
        Game g = game(4, -3);
        // There are 100_000 bytes on disk out of 400_000, so the initial progress is 25.
        g.fileLength = 400_000;
        DlGameDao.insertGame(g);
        Files.write(FileUtils.getGameFile(4, g.name).toPath(), new byte[100_000]);
        ListView lv = list(Robolectric.buildActivity(DlManageActivity.class).setup().get(), 0);
        until(() -> shows(lv, g.name, "继续"));
        assertEquals(25, ((ProgressBar) row(lv, g.name).findViewById(R.id.pb_progress)).getProgress());

        // Progress 60 of a 10 MB length gives the "6MB/10MB" text checked below.
        MyApplication.getContext().sendLocalBroadcast(new Intent("dl_progress").putExtra("game_id", 4)
                .putExtra("progress", 60).putExtra("file_length", 10L * 1024 * 1024));
        until(() -> ((ProgressBar) row(lv, g.name).findViewById(R.id.pb_progress)).getProgress() == 60);
        assertEquals("6MB/10MB", ((TextView) row(lv, g.name).findViewById(R.id.tv_progress)).getText().toString());

        // A second visit left before its list was read: its late list registers no receiver, and the next message
        // reaches the page still shown (a released, null receiver registered late made it crash).
        synchronized (DbManager.getInstance()) { // the list is read only after the user has left
            Robolectric.buildActivity(DlManageActivity.class).setup().pause().stop().destroy();
        }
        awaitQuiet();
        MyApplication.getContext().sendLocalBroadcast(new Intent("dl_progress").putExtra("game_id", 4)
                .putExtra("progress", 70).putExtra("file_length", 10L * 1024 * 1024));
        // The page still shown must keep receiving progress messages after the second page was
        // destroyed.
        until(() -> ((ProgressBar) row(lv, g.name).findViewById(R.id.pb_progress)).getProgress() == 70);
    }

    // ---- helpers

    private static Game game(int id, int state) {
        Game g = new Game();
        g.id = id;
        g.name = "游戏" + id;
        g.packageName = "com.example.game" + id;
        g.downloadUrl = URL + id + ".apk";
        g.dlState = state;
        return g;
    }

    private static List<Integer> ids(List<Game> games) {
        List<Integer> out = new ArrayList<>();
        for (Game g : games) out.add(g.id);
        return out;
    }

    /** "id:code" of each dl_state broadcast from now on. */
    private static List<String> states() {
        List<String> moves = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra is recorded as 0.
                moves.add(intent.getIntExtra("game_id", 0) + ":" + intent.getIntExtra("code", 0));
            }
        }, new IntentFilter("dl_state"));
        return moves;
    }

    /** Runs the task here, to its end, which must ask MyService to finish the game. */
    private static void runToFinish(Game g) {
        DlTask task = new DlTask(g);
        // setStart is called first, because run goes straight to the transfer and is expected to
        // end by starting MyService with dl_finish.
        task.setStart();
        task.run();
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("dl_finish", finish.getAction());
        assertEquals(g.id, finish.getIntExtra("game_id", -1));
    }
}
