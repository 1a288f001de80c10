/*
 * Shows an update prompt when the server's version code is newer than the installed one, then
 * downloads the APK in the background and hands it to the installer. updateView needs the text
 * views found in initCustomView, and it stores the Update that download and the dismiss listener
 * read later. mIsDownload is shared between the button, the dismiss listener and the download
 * callbacks so that only one download runs at a time. If the installed code is below the update's
 * force code, closing the dialog still starts the download.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.MyService;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.Update;
import com.dordavex.gameintro.util.DateUtils;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.PkgUtils;
import com.dordavex.gameintro.util.PublicSPUtils;

import java.io.File;

import org.apache.http.Header;

public class UpdateDialog extends BaseDialog {

	private TextView mVersionTv, mDescTv;
	private Update mUpdate;
	/**
	 * True while a request is in flight, so the dismiss listener does not start a second download.
	 */
	private boolean mIsDownload = false;

	public UpdateDialog(Context context) {
		super(context);
	}

	@Override
	public View getCustomView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
	}

	@Override
	public void initCustomView() {
		setTitle("更新提示");
		mVersionTv = (TextView) findViewById(R.id.tv_version);
		mDescTv = (TextView) findViewById(R.id.tv_desc);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
				// download sets mIsDownload first, so this dismiss does not trigger another
				// download from the listener.
				dismiss();
			}
		});
	}

	public void updateView(Update update, boolean showToast) {
		mUpdate = update;
		final int currentCode = PkgUtils.getVersionCode();
		// With an update code of 12 and an installed code of 12, nothing is shown; the toast
		// appears only when showToast is true.
		if (mUpdate.code <= currentCode) {
			if (showToast) {
				MyToast.show("当前已经是最新版本");
			}
		} else {
			mVersionTv.setText("新版本：" + mUpdate.name);
			mDescTv.setText(mUpdate.desc);

			// If update_show is false, the dialog is not shown, but the dismiss listener is still
			// registered.
			boolean updateShow = (Boolean) PublicSPUtils.get("update_show", true);
			if (updateShow) {
				long oldTime = (Long) PublicSPUtils.get("update_show_time", 0L);
				// Only checks with showToast false are limited to one showing per day; checks with
				// showToast true always show and refresh the timestamp.
				boolean ifDay = !showToast && DateUtils.isToday(oldTime);
				if (ifDay) {
					// The start's check already showed it today: skip showing and registering the dismiss handler
					return;
				} else {
					show();
					PublicSPUtils.put("update_show_time", System.currentTimeMillis());
				}
			}
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// With force 10 and installed 8, closing without confirming still downloads.
					if (currentCode < mUpdate.force && !mIsDownload) {
						download();
					}
				}
			});
		}
	}

	private void download() {
		MyToast.show("后台下载中");
		// The fixed file name means each download overwrites the previous file.
		File file = new File(FileUtils.DOWNLOAD_DIR, "49GameBox.apk");
		mIsDownload = true;
		HttpClient.getInstance().asyncGet(mUpdate.downloadUrl, null,
				new FileAsyncHttpResponseHandler(file) {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						mIsDownload = false;
						// Showing the dialog again lets the user retry, and because the flag was
						// reset, dismissing it triggers a forced download again.
						show();
						MyToast.show("网络不给力");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						mIsDownload = false;
						PkgUtils.installApk(file);
						if (PkgUtils.getVersionCode() < mUpdate.force) {
							Intent intent = new Intent(getContext(), MyService.class);
							intent.setAction("close_app");
							MyApplication.getContext().startService(intent);
						}
					}

				});
	}

}
