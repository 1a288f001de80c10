/*
 * Builds a fixed folder tree under external storage, or under the app cache folder when storage is
 * not mounted, and offers small file helpers on it. The tree paths are worked out once when the
 * class loads, so initDirs and every helper use the same root for the whole process. downloadGame
 * is the entry point for a game's action: it passes install or open to PkgUtils, or, after URL and
 * network checks, hands the game to MyService to download.
 */
package com.dordavex.gameintro.util;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.MyService;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.task.DownloadStatisticsTask;
import com.dordavex.gameintro.view.MyToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * These values match the mode strings that java.io.RandomAccessFile accepts: read-only,
     * read-write, and read-write with synchronous writes of content and metadata, or of content
     * only.
     */
    public static final class AccessModes {
        public static final String ACCESS_MODE_R = "r";
        public static final String ACCESS_MODE_RW = "rw";
        public static final String ACCESS_MODE_RWS = "rws";
        public static final String ACCESS_MODE_RWD = "rwd";
    }

    // 公司名
    private static final String COMPANY_NAME = "49app";
    // 应用名
    private static final String APP_NAME = "gameBox";
    // 照片文件夹
    private static final String PHOTO_NAME = "photo";
    // 下载文件夹
    private static final String DOWNLOAD_NAME = "download";
    // 图片文件夹
    private static final String IMAGE_NAME = "image";
    // 数据库文件夹
    private static final String DATABASE_NAME = "database";
    // 临时文件夹
    private static final String TEMP_NAME = "temp";
    // 更新的APK文件名 49GameBox.apk
    public static final String UPDATE_APK_NAME = "49GameBox" + ".apk";
    // 获取根目录：有外部存储时用外部存储，否则用缓存目录
    public static String getRootPath() {
        // This runs only once, while COMPANY_DIR is initialised, so the root stays fixed even if
        // storage is mounted or removed later. On the cache branch, MyApplication.getContext()
        // must already be usable when FileUtils is first touched.
        String rootPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            rootPath = MyApplication.getContext().getCacheDir().getAbsolutePath();
        }
        return rootPath;
    }
    // 公司文件夹
    public static final String COMPANY_DIR = getRootPath() + File.separator + COMPANY_NAME;
    // 应用文件夹
    public static final String APP_DIR = COMPANY_DIR + File.separator + APP_NAME;
    // 照片文件夹
    public static final String PHOTO_DIR = APP_DIR + File.separator + PHOTO_NAME;
    // 下载文件夹
    public static final String DOWNLOAD_DIR = APP_DIR + File.separator + DOWNLOAD_NAME;
    // 图片文件夹
    public static final String IMAGE_DIR = APP_DIR + File.separator + IMAGE_NAME;
    // 数据库文件夹
    public static final String DATABASE_DIR = APP_DIR + File.separator + DATABASE_NAME;
    // 临时文件夹
    public static final String TEMP_DIR = APP_DIR + File.separator + TEMP_NAME;

    // 初始化文件夹
    public static void initDirs() {
        // mkdirs also creates missing parents, so each block works on its own. Its boolean result
        // is ignored, so a folder that cannot be created is not reported.
        File companyDir = new File(COMPANY_DIR);
        if (!companyDir.exists())
            companyDir.mkdirs();

        File appDir = new File(APP_DIR);
        if (!appDir.exists())
            appDir.mkdirs();

        File photoDir = new File(PHOTO_DIR);
        if (!photoDir.exists())
            photoDir.mkdirs();

        File downloadDir = new File(DOWNLOAD_DIR);
        if (!downloadDir.exists())
            downloadDir.mkdirs();

        File imageDir = new File(IMAGE_DIR);
        if (!imageDir.exists())
            imageDir.mkdirs();

        File databaseDir = new File(DATABASE_DIR);
        if (!databaseDir.exists())
            databaseDir.mkdirs();

        File tempDir = new File(TEMP_DIR);
        if (!tempDir.exists())
            tempDir.mkdirs();
    }

    /**
     * 从路径中摘取文件名
     *
     * @param path
     * @return 文件名（以“/”开头），包含扩展名
     */
    public static String getFileNameFromUrl(String path) {
        // Keeps the last '/' and everything after it, so "a/b/c.apk" gives "/c.apk". A path with
        // no '/' makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return path.substring(path.lastIndexOf("/"));
    }

    /**
     * @param dirPath
     * @return 目录
     */
    public static File makeDir(String dirPath) {
        File dir = new File(dirPath);
        if (!isExist(dir))
            dir.mkdirs();
        return dir;
    }

    // 在目录下创建文件，目录不存在时先创建目录
    public static File createFile(String filePath, String fileName) {
        // makeDir runs first so the parent exists before createNewFile. If creation throws, the
        // exception is only printed, and the returned File may not exist.
        File file = new File(FileUtils.makeDir(filePath), fileName);
        if (!isExist(file)) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 判断文件存在否
     *
     * @param file
     * @return 存在
     */
    public static boolean isExist(File file) {
        return file.exists();
    }

    /**
     * 取得文件内容
     *
     * @param file
     * @return
     */
    public static String readFileToString(File file) {
        // value stays null when opening or reading throws, including FileNotFoundException for a
        // missing file, so null means failure.
        String value = null;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators and none are added back, so a two-line file
                // holding a and b returns "ab".
                buffer.append(line);
            }
            value = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * 下载、安装、打开
     *
     * @param game
     */
    public static void downloadGame(Game game, int dlType) {
        // States other than INSTALL and OPEN take the download path. PkgUtils.installGame also
        // lands here after it resets a game with a missing APK to NORMAL, so that call does not
        // bounce back into installGame.
        switch (game.dlState) {
            case DlManager.StateCode.INSTALL:
                PkgUtils.installGame(game, dlType);
                break;
            case DlManager.StateCode.OPEN:
                PkgUtils.startGameByName(game, dlType);
                break;
            default:
                if (TextUtils.isEmpty(game.downloadUrl)) {
                    MyToast.show("下载地址为空");
                    return;
                }

                // The network type is read separately for each check. A value of 0 stops the
                // download at once, and any value other than 4 is refused while the
                // only_wifi_download preference (default true) is set.
                if (NetUtils.getNetWorkType() == 0) {
                    MyToast.show("网络不给力");
                    return;
                }

                if (NetUtils.getNetWorkType() != 4) {
                    boolean flag = (boolean) PublicSPUtils.get("only_wifi_download", true);
                    if (flag) {
                        MyToast.show("2G/3G/4G网络不下载游戏");
                        return;
                    }
                }

                // 下载数+1
                DownloadStatisticsTask.getHttpData(game.id, 1, dlType);

                // MyService receives the whole Game in the "game" extra under action "dl_filter",
                // so putExtra needs Game to be Serializable or Parcelable.
                Intent intent = new Intent(MyApplication.getContext(), MyService.class);
                intent.setAction("dl_filter");
                intent.putExtra("game", game);
                MyApplication.getContext().startService(intent);
                break;
        }
    }

    // 返回游戏安装包文件
    public static File getGameFile(int id, String name) {
        // File names follow id_name.apk, so id 12 and name "Foo" give "12_Foo.apk". deleteGameFile
        // rebuilds the same pattern, so the two must change together.
        String fileName = id + "_" + name + ".apk";
        return resolveInDownloadDir(fileName);
    }

    // 在下载目录内解析文件，路径超出下载目录时只取最后一段文件名
    private static File resolveInDownloadDir(String fileName) {
        // Example: "7_a/../../b.apk" resolves to the download folder's parent, fails the prefix
        // test, and falls back to DOWNLOAD_DIR/b.apk. A name with no separators passes unchanged.
        File dir = new File(FileUtils.DOWNLOAD_DIR);
        File file = new File(dir, fileName);
        try {
            // The trailing separator stops a sibling such as "download2" from matching the
            // "download" prefix. If resolving throws, the fallback below is used.
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath))
                return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getName keeps only the part after the last separator, so the result names an entry
        // directly inside DOWNLOAD_DIR.
        return new File(dir, new File(fileName).getName());
    }

    // 删除游戏安装包
    public static void deleteGameFile(int id, String name) {
        String fileName = id + "_" + name + ".apk";
        File file = resolveInDownloadDir(fileName);
        if (file.exists())
            file.delete();
    }
}
