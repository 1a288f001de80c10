/*
 * Shows unfinished downloads with a percentage for each game, then keeps the rows current from
 * local broadcasts. getDbData reads the unfinished games on an io thread and works out each game's
 * progress from its partial file size. The result is copied into the list the adapter shares. The
 * receiver is created in initView but registered only after that first result arrives. After that
 * point, "dl_progress" broadcasts overwrite a game's progress and file length, and "dl_state"
 * broadcasts overwrite its state. onDestroyView cancels a pending load and unregisters the
 * receiver.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.DownloadListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.DlManager;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 下载中
 */
public class DownloadingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        loadData();
    }

    private ListView mLv;
    private ArrayList<Game> mGameList;
    private DownloadListAdapter mAdapter;
    /**
     * Held so onDestroyView can cancel a database load that is still running.
     */
    private Subscription mSubscription;

    private void initView() {
        mLv = (ListView) getView().findViewById(R.id.lv);
        mGameList = new ArrayList<>();
        mAdapter = new DownloadListAdapter(mGameList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GameZoneActivity.class);
                intent.putExtra("game_id", mGameList.get(position).id);
                startActivity(intent);
            }
        });
        // The receiver exists from here on but gets no broadcasts until onNext registers it.
        // Updates sent before the list is filled are therefore never applied to an empty list.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
    }

    private void loadData() {
        mSubscription = getDbData().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Game>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ArrayList<Game> gameList) {
                // Refills the shared list in place so the adapter's reference stays valid.
                mGameList.clear();
                mGameList.addAll(gameList);
                mAdapter.notifyDataSetChanged();

                // loadData runs once per view, so this registration happens once per view. It
                // comes after the list is filled so that every later broadcast can find its game.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("dl_state");
                intentFilter.addAction("dl_progress");
                mBroadcastManager.registerReceiver(mReceiver, intentFilter);
            }
        });
    }

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A database result that arrives after this registers no receiver.
        mSubscription.unsubscribe();
        unregisterFragmentReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFragmentReceiver();
    }

    /**
     * Reached from both onDestroyView and onDestroy. The null check and reset make the second call
     * a no-op.
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static Observable<ArrayList<Game>> getDbData() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Game>> subscriber) {
                ArrayList<Game> gameList = DlGameDao.queryUnfinishGameList();
                for (Game game : gameList) {
                    // Skips games with no known length. This avoids dividing by zero, and those
                    // games keep the progress the database gave them.
                    if (game.fileLength > 0) {
                        // The on-disk size times 100 is computed in long before dividing. For
                        // example, 30,000,000 bytes of a 120,000,000-byte file gives 3,000,000,000
                        // / 120,000,000 = 25.
                        game.progress = (int) (FileUtils.getGameFile(game.id, game.name).length() * 100 / game.fileLength);
                    }
                }
                subscriber.onNext(gameList);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private void updateDlState(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Game game : mGameList) {
            if (game.id == id) {
                // The state code comes from the broadcast as is, or -1 when the extra is missing.
                game.dlState = code;
                // state 1 means the download has finished
                if (game.dlState == DlManager.StateCode.INSTALL) {
                    game.progress = 100;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void updateDlProgress(Intent intent) {
        // Missing extras give progress 0 and length 0. Those values still overwrite the matched
        // game's fields.
        int progress = intent.getIntExtra("progress", 0);
        int id = intent.getIntExtra("game_id", -1);
        long fileLength = intent.getLongExtra("file_length", 0);
        for (Game game : mGameList) {
            if (game.id == id) {
                game.progress = progress;
                game.fileLength = fileLength;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "dl_progress":
                    updateDlProgress(intent);
                    break;
                case "dl_state":
                    updateDlState(intent);
                    break;
            }
        }
    }
}
