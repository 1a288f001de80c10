package com.dordavex.gameintro.model;

import android.content.Intent;
import android.util.Log;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.MyService;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one resumable download for a game. Nothing happens until setStart() is called, and
 * setPause() stops the transfer while keeping the partial file.
 */
public class DlTask implements Runnable {

	public Game game;
	private long current = 0;
	private boolean append = false;

	private AtomicBoolean mUserAction = new AtomicBoolean(false);
	private AtomicBoolean mIsRunning = new AtomicBoolean(false);
	private AtomicBoolean mHasWaiting = new AtomicBoolean(false);
	private AtomicBoolean mIsFinish = new AtomicBoolean(false);

	public DlTask(Game game) {
		this.game = game;
	}

	public void run() {
		// A second run() that arrives while another is already waiting returns at once, so at most
		// one caller waits.
		if (mIsFinish.get() || mHasWaiting.get()) {
			return;
		}

		if (!mUserAction.get()) {
			return;
		}

		// Polls every 500 ms until the earlier run releases mIsRunning, and takes it in the same step,
		// so only one run writes the file.
		while (!mIsRunning.compareAndSet(false, true)) {
			mHasWaiting.set(true);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				mHasWaiting.set(false);
				Thread.currentThread().interrupt();
				return;
			}
		}
		mHasWaiting.set(false);

		// The user may have paused while this run was waiting, so the state is checked again.
		if (mIsFinish.get() || !mUserAction.get()) {
			mIsRunning.set(false);
			return;
		}

		HttpURLConnection conn = null;
		File file = FileUtils.getGameFile(game.id, game.name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				mIsRunning.set(false);
			}
		}
		if (file.canWrite()) {
			// The bytes already on disk become the resume offset, for example 1000 bytes gives
			// "bytes=1000-".
			current = file.length();
		}
		if (current > 0) {
			append = true;
		}
		try {
			URL url = new URL(game.downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Range", "bytes=" + current + "-");
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				getResponseData(conn, file);
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				// A 200 means the server ignored the Range header and sent the whole file, so the
				// file is overwritten from byte 0.
				append = false;
				current = 0;
				getResponseData(conn, file);
			} else if (responseCode == 416) {
				// 请求范围超出文件长度,说明文件已下载完成
				sendFinishMessage();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		mIsRunning.set(false);
	}

	protected void getResponseData(HttpURLConnection conn, File file)
			throws IOException {
		if (conn != null) {
			InputStream instream = conn.getInputStream();
			// The total is the resume offset plus the remaining length. For example, 1000 bytes on
			// disk and a Content-Length of 4000 give 5000. A reply without a length (chunked, -1)
			// gives 0, an unknown total, and is read to the end of its stream.
			long contentLength = conn.getContentLength() < 0 ? 0 : current + conn.getContentLength();
			game.fileLength = contentLength;
			DlGameDao.updateGameLength(game.id, game.fileLength);
			FileOutputStream buffer = new FileOutputStream(file, append);
			if (instream != null) {
				try {
					byte[] tmp = new byte[4096];
					int l = 0;
					long old = System.currentTimeMillis();
					// Stops on pause, interrupt, end of stream or reaching the total. Only the
					// last case (the end of stream when the total is unknown) sends the finish
					// message, so a pause leaves the partial file for a later Range request.
					while ((contentLength <= 0 || current < contentLength) && (l = instream.read(tmp)) != -1
							&& !Thread.currentThread().isInterrupted()) {
						if (!mUserAction.get()) {
							break;
						}
						current += l;
						buffer.write(tmp, 0, l);
						long curr = System.currentTimeMillis();
						// Progress broadcasts are sent at most once every 500 ms, and only with a known total.
						if (curr - old >= 500 && contentLength > 0) {
							old = curr;
							sendProgressMessage(current, contentLength);
						}
					}
					if (contentLength <= 0 ? l == -1 : current >= contentLength) {
						sendFinishMessage();
					}
				} finally {
					instream.close();
					buffer.flush();
					buffer.close();
				}
			}
		}
	}

	// 发送进度更新广播
	private void sendProgressMessage(long current, long contentLength) {
		Intent intent = new Intent("dl_progress");
		// The product is computed in long before the cast. For example, 2500 of 5000 bytes gives
		// 50.
		int progress = (int) (100 * current / contentLength);
		Log.i("progress", progress + "%");
		intent.putExtra("progress", progress);
		intent.putExtra("game_id", game.id);
		intent.putExtra("file_length", game.fileLength);
		MyApplication.getContext().sendLocalBroadcast(intent);
	}

	// 发送下载完成消息
	private void sendFinishMessage() {
		Intent intent = new Intent(MyApplication.getContext(), MyService.class);
		intent.setAction("dl_finish");
		intent.putExtra("game_id", game.id);
		MyApplication.getContext().startService(intent);
	}

	public void setStart() {
		mUserAction.set(true);
	}

	public void setPause() {
		mUserAction.set(false);
	}
}
