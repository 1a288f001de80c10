/*
 * Shows a promotional dialog at most once per day. loadData does nothing when the stored show time
 * is today; otherwise getHttpData posts a request on an io thread and parses a banner game plus a
 * list of games, which arrive on the main thread. There the first game fills the banner image and
 * the next two fill the list. A local receiver for "dl_state" broadcasts is registered, the dialog
 * shows itself and the show time is saved. While the dialog is up, matching broadcasts update a
 * listed game's download state, and dismissing unregisters the receiver; loadData calls show()
 * itself once data arrives.
 */
package com.dordavex.gameintro.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.AdsDialogAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DateUtils;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AdsPushDialog extends Dialog {

    private ImageButton mCancel;
    private ImageView mBanner;
    private ListView lv;
    /**
     * Built over the mGameList instance itself, so onNext changes the rows by clearing and
     * refilling that list and then calling notifyDataSetChanged.
     */
    private AdsDialogAdapter mAdapter;
    private ArrayList<Game> mGameList;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Non-null only between registration in onNext and unregisterFragmentReceiver; the null check
     * there keeps a repeated dismiss from unregistering twice.
     */
    private MyBroadcastReceiver mReceiver;

    public AdsPushDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_ads_push);
        init();
    }

    private void init() {
        mCancel = (ImageButton) findViewById(R.id.btn_cancel);
        mBanner = (ImageView) findViewById(R.id.iv_banner);
        lv = (ListView) findViewById(R.id.lv);

        mGameList = new ArrayList<>();
        mAdapter = new AdsDialogAdapter(mGameList);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), GameZoneActivity.class);
                // Rows are Game objects from mGameList; the clicked game's id goes to
                // GameZoneActivity under the "game_id" extra, the same key the banner click uses.
                intent.putExtra("game_id", ((Game) lv.getItemAtPosition(position)).id);
                getContext().startActivity(intent);
            }
        });

        // Covers every path to dismissal, including the cancel button below, so the receiver
        // registered in onNext does not outlive the dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterFragmentReceiver();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    private void unregisterFragmentReceiver() {
        // Both fields stay null until a successful load, so dismissing a dialog that never loaded
        // does nothing here; mBroadcastManager is kept after unregistering.
        if (mReceiver != null && mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void loadData() {
        // A missing entry reads as 0L. The time is written only after the dialog has been shown,
        // so a failed fetch leaves it unchanged and a later call tries again.
        long oldTime = (long) PublicSPUtils.get("ad_dialog_showtime", 0L);
        if (!DateUtils.isToday(oldTime)) {
            // getHttpData already runs its request on Schedulers.io(); observeOn moves onNext to
            // the main thread, where touching views and calling show() is allowed.
            getHttpData()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ArrayList<Game>>() {
                        @Override
                        public void onCompleted() {

                        }

                        // Errors, including a false Result from the server, are dropped here: the
                        // dialog stays hidden and no show time is stored.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ArrayList<Game> games) {
                            // Index 0 is the slideImages banner because getHttpData adds it first;
                            // indices 1 and 2 are the first two entries of the games array. The
                            // code needs at least three entries, and entries after index 2 are not
                            // shown.
                            final Game banner = games.get(0);
                            ImageLoader.getInstance()
                                    .displayImage(banner.banner, mBanner, ImageUtils.defaultGameIconOptions);
                            mBanner.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), GameZoneActivity.class);
                                    intent.putExtra("game_id", banner.id);
                                    getContext().startActivity(intent);

                                }
                            });
                            Game game1 = games.get(1);
                            Game game2 = games.get(2);
                            // Clearing first keeps the list at exactly two rows even if onNext
                            // runs again on the same dialog.
                            mGameList.clear();
                            mGameList.add(game1);
                            mGameList.add(game2);
                            mAdapter.notifyDataSetChanged();
                            // Registered only after data arrives, so broadcasts can only touch
                            // games already in mGameList; "dl_state" is the only action in the
                            // filter.
                            mBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                            mReceiver = new MyBroadcastReceiver();
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("dl_state");
                            mBroadcastManager.registerReceiver(mReceiver, intentFilter);
                            // show() comes before the time is saved, so the day counts as used
                            // only once the dialog has actually been displayed.
                            show();
                            PublicSPUtils.put("ad_dialog_showtime", System.currentTimeMillis());
                        }
                    });
        }
    }

    private static Observable<ArrayList<Game>> getHttpData() {
        return Observable
                .create(new Observable.OnSubscribe<ArrayList<Game>>() {
                    @Override
                    public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("ver", CONFIG.VER);
                        params.put("appId", CONFIG.APP_ID);
                        // requestId is the current time in milliseconds as a decimal string, so it
                        // differs from call to call.
                        params.put("requestId", System.currentTimeMillis() + "");
                        params.put("version", CONFIG.VERSION);
                        params.put("device", CONFIG.DEVICE);
                        params.put("udid", DeviceInfo.getInstance().getUdid());
                        HttpClient.getInstance().syncPost("http://api.sdk.example/Box/Index/AdsPush", StringUtils.buildRequestParams(params),
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        try {
                                            boolean result = response.getBoolean("Result");
                                            // Msg is read before Result is checked, so a response
                                            // without Msg goes to onError through the
                                            // JSONException catch even when Result is true.
                                            String msg = response.getString("Msg");
                                            if (result) {
                                                JSONObject data = response.getJSONObject("Data");
                                                if (data != null) {
                                                    // Order matters: the banner parsed from slideImages
                                                    // goes in first, then each games entry in array
                                                    // order, which is what onNext's fixed indices rely
                                                    // on.
                                                    ArrayList<Game> gameList = new ArrayList<>();
                                                    JSONObject slideImages = data.getJSONObject("slideImages");
                                                    Game banner = Game.parseJson(slideImages);
                                                    gameList.add(banner);
                                                    JSONArray games = data.getJSONArray("games");
                                                    for (int i = 0; i < games.length(); i++) {
                                                        Game game = Game.parseJson(games.getJSONObject(i));
                                                        gameList.add(game);
                                                    }
                                                    // The whole list, banner included, is passed to
                                                    // DlGameDao before it is emitted.
                                                    DlGameDao.updateGameList(gameList);
                                                    subscriber.onNext(gameList);
                                                    subscriber.onCompleted();
                                                }
                                            } else {
                                                // A false Result becomes an error carrying the
                                                // server's Msg text.
                                                subscriber.onError(new Throwable(msg));
                                            }
                                        } catch (JSONException e) {
                                            subscriber.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // Both failure overloads only forward the throwable, so
                                        // transport errors end in the same silent onError as parse
                                        // errors.
                                        super.onFailure(statusCode, headers, responseString, throwable);
                                        subscriber.onError(throwable);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                        subscriber.onError(throwable);
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * An inner class, so it can call updateDlState on this dialog's list; it is created and
     * registered in onNext and removed in unregisterFragmentReceiver.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // "dl_progress" is not in the registered filter, so this case is not reached
                // through that registration.
                case "dl_progress":
                    break;
                case "dl_state":
                    updateDlState(intent);
                    break;
            }
        }
    }

    private void updateDlState(Intent intent) {
        // Both extras default to -1 when absent. For code 2 and game_id 7, the first game in
        // mGameList whose id is 7 gets dlState 2 and the list redraws; with no match nothing
        // changes and no redraw happens.
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Game game : mGameList) {
            if (game.id == id) {
                game.dlState = code;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


}
