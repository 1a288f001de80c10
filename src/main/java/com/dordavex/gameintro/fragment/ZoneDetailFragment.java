/*
 * Shows one game's detail page inside GameZoneActivity. After the view exists it binds header
 * widgets from the activity window plus its own poster strip, intro text and recommendation grid,
 * then starts two independent requests. The detail request runs on an io thread, reaches the main
 * thread, fills the views and only then registers a local receiver for "dl_state" broadcasts,
 * which keeps the download label and button in step with mGame. The recommendation request refills
 * the list behind the grid adapter. Both onDestroyView and onDestroy unregister the receiver, and
 * nulling mReceiver makes the second call skip.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.GameGridAdapter;
import com.dordavex.gameintro.adapter.GamePosterAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.task.RelateRecommendTask;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.NestedGridView;
import com.dordavex.gameintro.view.ZoneDetailViewItemDec;
import com.dordavex.gameintro.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ZoneDetailFragment extends BaseFragment {

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;
    /**
     * Holds the detail request so onDestroyView can stop its delivery; stays null when
     * loadGameDetailData returns early.
     */
    private Subscription mSubscription;
    /**
     * Set from the activity in loadGameDetailData; -1 means no game was given.
     * loadRelateRecommendData reads it afterwards.
     */
    private int mGameId;
    /**
     * Null until the detail response arrives. The receiver is registered only after this is set,
     * so updateDlState always sees a loaded game.
     */
    private Game mGame;
    private ImageView mIconIv;
    private TextView mNameTv;
    private TextView mConcatTv;
    private TextView mDlNumTv;
    private TextView mDownloadTv;
    private Button mDownloadBtn;
    private TextView mIntroTv;
    private RecyclerView mAdRv;
    private GamePosterAdapter mPosterAdapter;
    /**
     * The same list instance is handed to mPosterAdapter. updateView clears and refills it instead
     * of replacing it, so the adapter sees the new posters.
     */
    private ArrayList<String> mPosterList;
    private ZoneDetailViewItemDec mItemDec;
    private NestedGridView mRecommGv;
    /**
     * Backs mRecommGameAdapter and is indexed directly by the grid's click position.
     */
    private ArrayList<Game> mRelateRecommList;
    private GameGridAdapter mRecommGameAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        loadGameDetailData();
        loadRelateRecommendData();
    }

    private void initView() {
        // These header views are looked up in the whole activity window rather than in this
        // fragment's view, so they may live outside fragment_zone_detail.
        mIconIv = (ImageView) getActivity().findViewById(R.id.iv_icon);
        mNameTv = (TextView) getActivity().findViewById(R.id.tv_name);
        mConcatTv = (TextView) getActivity().findViewById(R.id.tv_concat);
        mDlNumTv = (TextView) getActivity().findViewById(R.id.tv_dl_num);
        mDownloadTv = (TextView) getActivity().findViewById(R.id.tv_download);
        mDownloadBtn = (Button) getActivity().findViewById(R.id.btn_download);

        mAdRv = (RecyclerView) getView().findViewById(R.id.rv_ad);
        // Lays the posters out in one horizontal row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mAdRv.setLayoutManager(layoutManager);
        mAdRv.setHasFixedSize(true);
        mItemDec = new ZoneDetailViewItemDec();
        mAdRv.addItemDecoration(mItemDec);
        mPosterList = new ArrayList<>();
        mPosterAdapter = new GamePosterAdapter(mPosterList);
        mAdRv.setAdapter(mPosterAdapter);

        mIntroTv = (TextView) getView().findViewById(R.id.tv_intro);

        mRecommGv = (NestedGridView) getView().findViewById(R.id.gv_recommend_game);
        mRelateRecommList = new ArrayList<>();
        mRecommGameAdapter = new GameGridAdapter(mRelateRecommList);
        mRecommGv.setAdapter(mRecommGameAdapter);
        mRecommGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GameZoneActivity.class);
                // position maps one-to-one onto mRelateRecommList because the adapter was built on
                // that same list.
                intent.putExtra("game_id", mRelateRecommList.get(position).id);
                startActivity(intent);
            }
        });

        // The receiver is created here, but it is registered only in the detail request's onNext.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
    }

    private void loadGameDetailData() {
        // The cast needs the host to be GameZoneActivity, or it throws ClassCastException.
        mGameId = ((GameZoneActivity) getActivity()).getGameId();
        // With no id, no request is made. mSubscription stays null, the receiver is never
        // registered and the views keep their layout defaults.
        if (mGameId == -1) {
            return;
        }

        // Work is subscribed on Schedulers.io inside getGameDetailByHttp; observeOn moves the
        // callbacks to the main thread so they can touch views.
        mSubscription = getGameDetailByHttp(mGameId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Game>() {
                    @Override
                    public void onCompleted() {

                    }

                    // An error shows its message. The views keep their layout defaults and the
                    // receiver stays unregistered.
                    @Override
                    public void onError(Throwable e) {
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(Game game) {
                        mGame = game;
                        updateView();

                        // Registering after updateView means dl_state broadcasts sent before the
                        // detail loads are not received here.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("dl_state");
                        mBroadcastManager.registerReceiver(mReceiver, intentFilter);
                    }
                });
    }

    private void updateView() {
        ImageLoader.getInstance().displayImage(mGame.icon, mIconIv, ImageUtils.defaultGameIconOptions);
        ((GameZoneActivity) getActivity()).getSupportActionBar().setTitle(mGame.name + "专区");
        mNameTv.setText(mGame.name);
        // Joins three fields with "|", so type "RPG", status "open" and size "50M" show as
        // "RPG|open|50M".
        mConcatTv.setText(mGame.type + "|" + mGame.status + "|" + mGame.size);
        // %d needs mGame.download to be an integral type.
        mDlNumTv.setText(String.format("大于%d次下载", mGame.download));
        mIntroTv.setText(mGame.desc);

        // Clearing before addAll replaces the posters from any earlier load instead of appending
        // to them.
        mPosterList.clear();
        mPosterList.addAll(mGame.poster);
        mPosterAdapter.notifyDataSetChanged();

        // The DAO call runs before mGame.dlState is read for the two views below.
        DlGameDao.updateGame(mGame);
        Game.updateDlStateView(mGame.dlState, mDownloadTv);
        Game.updateDlStateView(mGame.dlState, mDownloadBtn);
        mDownloadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the button trigger the same download call with the same arguments.
                FileUtils.downloadGame(mGame, 5);
            }
        });
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.downloadGame(mGame, 5);
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mSubscription stays null when there was no game id to request.
        if (mSubscription != null) {
            // Unsubscribing stops onNext from touching views that no longer belong to a live
            // fragment.
            mSubscription.unsubscribe();
        }
        // The receiver is also released in onDestroy; whichever call runs second finds mReceiver
        // null and does nothing.
        unregisterFragmentReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFragmentReceiver();
    }

    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Static and given only the id, so the observable holds no reference to the fragment. Each
     * subscription sends a new POST with a fresh requestId, and the handler's callbacks turn the
     * reply into one onNext/onCompleted or one onError.
     */
    private static Observable<Game> getGameDetailByHttp(final int gameId) {
        return Observable.create(new Observable.OnSubscribe<Game>() {
            @Override
            public void call(final Subscriber<? super Game> subscriber) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                // requestId is the current time in milliseconds as a decimal string.
                params.put("requestId", System.currentTimeMillis() + "");
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("gameId", gameId + "");

                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/Info", StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // Both "Result" and "Msg" must be present. Either one missing
                                    // throws JSONException and becomes onError, even when the
                                    // request succeeded.
                                    boolean result = response.getBoolean("Result");
                                    String message = response.getString("Msg");
                                    if (result) {
                                        JSONObject dataObj = response.getJSONObject("Data");
                                        Game game = Game.parseJson(dataObj);
                                        subscriber.onNext(game);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false Result turns the server's Msg into the error
                                        // that the fragment shows as a toast.
                                        subscriber.onError(new Throwable(message));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            // This overload covers failures whose body parsed as JSON; the next
                            // one covers a plain-text body. Both forward the throwable.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                                  Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                subscriber.onError(throwable);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Relies on loadGameDetailData having set mGameId first, which fixes the call order in
     * onViewCreated. When the id is -1 the request is still sent with -1.
     */
    private void loadRelateRecommendData() {
        RelateRecommendTask.getHttpData(mGameId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Game>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are ignored, so the grid simply stays empty.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ArrayList<Game> games) {
                        mRelateRecommList.clear();
                        mRelateRecommList.addAll(games);
                        mRecommGameAdapter.notifyDataSetChanged();
                    }
                });
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only "dl_state" is in the registered filter. "dl_progress" falls through to default
            // and is ignored.
            switch (action) {
                case "dl_state":
                    updateDlState(intent);
                    break;
                case "dl_progress":
                default:
                    break;
            }
        }
    }

    private void updateDlState(Intent intent) {
        // Missing extras default to -1, so a broadcast without game_id matches only if mGame.id is
        // -1.
        int state = intent.getIntExtra("code", -1);
        int gameId = intent.getIntExtra("game_id", -1);
        // Broadcasts about other games leave the views untouched.
        if (mGame.id == gameId) {
            mGame.dlState = state;
            Game.updateDlStateView(mGame.dlState, mDownloadTv);
            Game.updateDlStateView(mGame.dlState, mDownloadBtn);
        }
    }
}
