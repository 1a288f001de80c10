/*
 * Installs and launches game packages and keeps a game's stored download state in step with what
 * is really on the device. installGame and startGameByName are reached from
 * FileUtils.downloadGame. When the APK or installed app they expect is gone, they rewrite the
 * state in DlGameDao and on the Game, broadcast "dl_state" with the new code and game id, then
 * fall back to install or download. Launching by name scans installed apps on an RxJava io thread
 * and starts the activity back on the main thread.
 */
package com.dordavex.gameintro.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.task.PlayGameTask;
import com.dordavex.gameintro.view.MyToast;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PkgUtils {

    // 安装APK
    public static void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This flag is needed because the activity is started from the application context, which
        // has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        MyApplication.getContext().startActivity(intent);
    }

    // 下载->安装->打开
    public static void installGame(final Game game, final int dlType) {
        final File file = FileUtils.getGameFile(game.id, game.name);
        if (file.exists()) {
            // 开始安装游戏
            PkgUtils.installApk(file);
            // PlayGameTask is called as soon as the installer is shown, before the user confirms
            // the install.
            PlayGameTask.getHttpData(game.id);
        } else {
            // 改变游戏安装状态
            DlGameDao.updateGameState(game.id, DlManager.StateCode.NORMAL);// 安装->下载
            // The Game object is changed too, because downloadGame below switches on game.dlState.
            // Left at INSTALL, it would call straight back into installGame.
            game.dlState = DlManager.StateCode.NORMAL;

            Intent intent = new Intent("dl_state");
            intent.putExtra("code", DlManager.StateCode.NORMAL);
            intent.putExtra("game_id", game.id);
            MyApplication.getContext().sendLocalBroadcast(intent);

            FileUtils.downloadGame(game, dlType);
        }
    }

    /**
     * 返回当前安装的客户端版本
     * <p>
     * 丢失该包,返回系统无法识别的版本号0
     *
     * @return 版本号
     */
    public static int getVersionCode() {
        int version = 0;

        PackageInfo packageInfo = null;
        try {
            packageInfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null)
            version = packageInfo.versionCode;
        return version;
    }

    public static void startGame(String pkgName) {
        try {
            Intent intent = MyApplication.getContext().getPackageManager().getLaunchIntentForPackage(pkgName);
            MyApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            MyToast.show("包名错误");
        }

    }

    public static void startGameByName(final Game game, final int dlType) {
        if (TextUtils.isEmpty(game.name)) {
            MyToast.show("游戏名为空");
            return;
        }

        // The name is trimmed because installed labels are trimmed before they are compared. The
        // same trimmed name is used to look up the APK below.
        final String gameName = game.name.trim();
        final PackageManager packageManager = MyApplication.getContext().getPackageManager();
        MyToast.show("打开游戏中");
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String pname = null;
                // This call and the loop run on the io scheduler set below, which keeps the scan
                // of every installed app off the calling thread.
                List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                for (ApplicationInfo info : list) {
                    if (((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
                        // 系统应用
                    } else {
                        //非系统应用
                        // 只认可启动的应用（已卸载仅留数据、或无启动界面的不算）
                        String label = info.loadLabel(packageManager).toString().trim();
                        // The first non-system app whose label equals the game name wins, so two
                        // apps that share a label resolve to whichever the package manager lists
                        // first.
                        if (label.equals(gameName) && packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                            pname = info.packageName;
                            break;
                        }
                    }
                }

                if (pname != null) {
                    subscriber.onNext(pname);
                    subscriber.onCompleted();
                } else {
                    // The app is gone: the state becomes INSTALL if the APK is still in the
                    // download folder, otherwise NORMAL. It is saved, set on the Game and
                    // broadcast, all before onError runs.
                    Intent intent = new Intent("dl_state");
                    File file = FileUtils.getGameFile(game.id, gameName);
                    if (file.exists()) {
                        DlGameDao.updateGameState(game.id, DlManager.StateCode.INSTALL);// 卸载->安装
                        game.dlState = DlManager.StateCode.INSTALL;
                        intent.putExtra("code", DlManager.StateCode.INSTALL);
                    } else {
                        DlGameDao.updateGameState(game.id, DlManager.StateCode.NORMAL);// 卸载->下载
                        game.dlState = DlManager.StateCode.NORMAL;
                        intent.putExtra("code", DlManager.StateCode.NORMAL);
                    }
                    intent.putExtra("game_id", game.id);
                    MyApplication.getContext().sendLocalBroadcast(intent);

                    // This message becomes the toast text in onError on the main thread.
                    subscriber.onError(new Throwable("游戏被卸载"));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                MyToast.show(e.getMessage());

                // Whether the file exists is checked again here. installGame then installs it,
                // while downloadGame sees the NORMAL state set above and starts a download.
                File file = FileUtils.getGameFile(game.id, gameName);
                if (file.exists()) {
                    PkgUtils.installGame(game, dlType);
                } else {
                    FileUtils.downloadGame(game, dlType);
                }
            }

            @Override
            public void onNext(String pname) {
                // This runs on the main thread, and the play count is reported only after
                // startActivity returns.
                Intent intent = packageManager.getLaunchIntentForPackage(pname);
                MyApplication.getContext().startActivity(intent);
                // 启动数+1
                PlayGameTask.getHttpData(game.id);
            }
        });
    }

    public static String getGameName(String pkgName) {
        String gameName = null;
        try {
            PackageManager packageManager = MyApplication.getContext().getPackageManager();
            // GET_UNINSTALLED_PACKAGES also matches packages removed but kept with their data. On
            // any failure the toast is shown and null is returned.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
            gameName = applicationInfo.loadLabel(packageManager).toString().trim();
        } catch (Exception e) {
            MyToast.show("包名错误");
        }
        return gameName;
    }
}
