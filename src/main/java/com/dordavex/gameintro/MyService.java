/*
 * Started-only service that turns action strings into DlManager calls: restore the queue, add a
 * task for a game not already running, waiting or pausing, finish a task by game id, or pause all
 * running tasks, close activities and stop. While alive it also watches package installs. An
 * install matching a stored game marks it OPEN, broadcasts dl_state locally and may delete the
 * package file.
 */
package com.dordavex.gameintro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.DlTask;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DlManager;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.PublicSPUtils;

/**
 * 下载服务：初始化下载队列、添加/切换下载任务、完成下载、退出应用，并在游戏安装后更新其状态
 */
public class MyService extends Service {

    private PackageAddedReceiver mReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new PackageAddedReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: data URI, so without this scheme the
        // filter would match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DlManager manager = DlManager.getInstance();
        // A null action would make the String switch throw NullPointerException; an unknown action
        // matches no case and does nothing.
        switch (intent.getAction()) {
            case "dl_init":
                // 恢复未完成的下载
                manager.initQueue();
                break;
            case "dl_filter":
                // 已在下载、等待或暂停中的任务切换其状态，否则新建任务
                Game game = (Game) intent.getSerializableExtra("game");
                if (!manager.checkRunningTask(game.id) && !manager.checkWaitingTask(game.id)
                        && !manager.checkPausingTask(game.id)) {
                    manager.addNewTask(new DlTask(game));
                }
                break;
            case "dl_finish":
                // A missing game_id extra yields -1, which is passed to finishTask unchanged.
                manager.finishTask(intent.getIntExtra("game_id", -1));
                break;
            case "close_app":
                manager.pauseAllRunningTask();
                MyApplication.getContext().sendLocalBroadcast(new Intent("close_activity"));
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    // 游戏安装完成：状态改为已打开(2)，并按设置删除安装包
    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getData().getSchemeSpecificPart();
            int gameId = DlGameDao.queryGameIdByPackageName(packageName);
            // -1 means the package is not one DlGameDao knows, so installs of unrelated apps are
            // ignored.
            if (gameId == -1) {
                return;
            }
            DlGameDao.updateGameState(gameId, DlManager.StateCode.OPEN);
            Intent stateIntent = new Intent("dl_state");
            stateIntent.putExtra("code", DlManager.StateCode.OPEN);
            stateIntent.putExtra("game_id", gameId);
            MyApplication.getContext().sendLocalBroadcast(stateIntent);
            // The preference defaults to false, so the package file is removed only when the
            // setting was turned on.
            if ((boolean) PublicSPUtils.get("delete_after_install", false)) {
                Game game = DlGameDao.queryGameById(gameId);
                FileUtils.deleteGameFile(game.id, game.name);
            }
        }
    }
}
