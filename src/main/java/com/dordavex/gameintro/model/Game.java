/*
 * Describes a game in two roles: the catalog fields parsed from server JSON, and the download
 * state kept on this device. parseJson fills only the catalog fields, so progress, fileLength and
 * dlState stay 0 until the download code sets them. updateProgressView turns a percent and a byte
 * length into whole megabytes. updateDlStateView maps a DlManager state code to a button
 * background and label.
 */
package com.dordavex.gameintro.model;

import android.widget.TextView;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.DlManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 游戏
 */
public class Game implements Serializable {

	public int id; // 游戏id
	public String icon; // 游戏图标
	public String name; // 游戏名称
	public String type; // 游戏类型
	public String status; // 游戏状态
	public String size; // 游戏大小
	public int download; // 下载量
	public String desc; // 游戏描述
	public ArrayList<String> poster; // 游戏截图
	public String banner; // 游戏横幅
	public String sttime; // 开服时间
	public String serverName; // 游戏服务器
	public String version; // 游戏版本
	public String downloadUrl; // 下载地址
	public String packageName; // 包名

	// 下载相关
	public int progress; // 下载进度
	/**
	 * DlTask sets this from the resume offset plus the reply's Content-Length; it is 0 when the
	 * length is unknown.
	 */
	public long fileLength; // 文件大小
	public int dlState; // 下载状态

	public static Game parseJson(JSONObject object) {
		Game game = new Game();
		game.id = object.optInt("id");
		game.icon = object.optString("icon");
		game.name = object.optString("name");
		// The package name comes from the JSON key "package", not "packageName".
		game.packageName = object.optString("package");
		game.type = object.optString("type");
		game.status = object.optString("status");
		game.size = object.optString("size");
		game.download = object.optInt("download");
		game.downloadUrl = object.optString("downloadUrl");

		JSONArray picture_array = object.optJSONArray("poster");
		// When the key is absent, poster stays null instead of an empty list.
		if (picture_array != null) {
			game.poster = new ArrayList<String>();
			for (int i = 0; i < picture_array.length(); i++) {

				game.poster.add(picture_array.optString(i));
			}
		}

		game.desc = object.optString("desc");
		game.banner = object.optString("banner");
		game.sttime = object.optString("sttime");
		game.serverName = object.optString("serverName");
		game.version = object.optString("version");

		return game;

	}

	// 更新进度条
	public static void updateProgressView(Game game, TextView progress) {
		// Multiplies before dividing so the percent is not lost. For 50% of 10485760 bytes,
		// 524288000 / 100 = 5242880 bytes, which is 5 MB. Integer division truncates, so anything
		// under 1 MB shows 0.
		int current = (int) (game.progress * game.fileLength / 100 / (1024 * 1024));
		int total = (int) (game.fileLength / (1024 * 1024));
		progress.setText(current + "MB/" + total + "MB");
	}

	// 更新下载状态视图
	public static void updateDlStateView(int dlState, TextView view) {
		// A code that matches no case returns without touching the view, which keeps its old text
		// and background.
		switch (dlState) {
		case DlManager.StateCode.OPEN:
			view.setBackgroundResource(R.drawable.selector_orange_corner);
			view.setText("打开");
			return;
		case DlManager.StateCode.INSTALL:
			view.setBackgroundResource(R.drawable.selector_green_corner);
			view.setText("安装");
			return;
		case DlManager.StateCode.NORMAL:
			view.setBackgroundResource(R.drawable.selector_blue_corner);
			view.setText("下载");
			return;
		case DlManager.StateCode.RUNNING:
			view.setBackgroundResource(R.drawable.selector_light_green_corner);
			view.setText("暂停");
			return;
		case DlManager.StateCode.WAITING:
			view.setBackgroundResource(R.drawable.selector_light_green_corner);
			view.setText("等待");
			return;
		case DlManager.StateCode.PAUSING:
			view.setBackgroundResource(R.drawable.selector_light_green_corner);
			view.setText("继续");
			return;
		}
	}
}
