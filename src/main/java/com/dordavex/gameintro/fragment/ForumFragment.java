package com.dordavex.gameintro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.ArticleDetailActivity;
import com.dordavex.gameintro.activity.ArticleListActivity;
import com.dordavex.gameintro.activity.SearchForumActivity;
import com.dordavex.gameintro.adapter.ArticleListAdapter;
import com.dordavex.gameintro.adapter.GameGridAdapter;
import com.dordavex.gameintro.model.Article;
import com.dordavex.gameintro.model.Forum;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.DimenUtils;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.NestedGridView;
import com.dordavex.gameintro.view.NestedListView;
import com.dordavex.gameintro.view.SectionLayout;
import com.dordavex.gameintro.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Forum home built at runtime from one server response. getHttpData fetches the forum categories
 * and a list of articles on an io thread and packs them into a map. Only non-empty lists are
 * stored, under "category" and "list". On the main thread, updateView adds to mContainerLayout: a
 * header and a 4-column grid of subcategories for each forum, then one article list. A grid tap
 * opens ArticleListActivity, an article tap opens ArticleDetailActivity, and the search bar opens
 * SearchForumActivity. onDestroyView cancels the request so no views are added after the view is
 * gone.
 */
public class ForumFragment extends BaseFragment {
    /**
     * Clickable search bar that opens the forum search screen.
     */
    private LinearLayout mSearchLayout;
    /**
     * Parent for all views that updateView creates; nothing is cleared from it before views are
     * added.
     */
    private LinearLayout mContainerLayout;
    /**
     * Set by loadData, which runs in onViewCreated, so it is non-null by onDestroyView.
     */
    private Subscription mSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forum, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        loadData();
    }

    private void initView() {
        mSearchLayout = (LinearLayout) getView().findViewById(R.id.layout_search);
        mContainerLayout = (LinearLayout) getView().findViewById(R.id.layout_container);

        mSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchForumActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        mSubscription = getHttpData().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Any failure, including a false Result, is shown to the user as a toast of the
                // error message.
                MyToast.show(e.getMessage());
            }

            @Override
            public void onNext(HashMap<String, Object> map) {
                updateView(map);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once unsubscribed, a late response never reaches updateView.
        mSubscription.unsubscribe();
    }

    private void updateView(HashMap<String, Object> map) {
        // The key is absent when the server sent no categories or an empty array, so null here
        // means there is nothing to show.
        ArrayList<Forum> forumList = (ArrayList<Forum>) map.get("category");
        if (forumList != null) {
            for (int i = 0; i < forumList.size(); i++) {
                // Final so that the grid's click listener can read this forum's categories.
                final Forum forum = forumList.get(i);
                SectionLayout section = new SectionLayout(getActivity());
                // The header title is the forum name followed by a fixed suffix.
                section.updateView(R.mipmap.section_new_game, forum.name + "活动专区", false);
                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 8dp top margin separates each forum block; the 1dp margin on the grid below
                // leaves a thin line under the header.
                sectionParams.setMargins(0, DimenUtils.dp2px(8), 0, 0);
                section.setLayoutParams(sectionParams);
                mContainerLayout.addView(section);

                NestedGridView gv = new NestedGridView(getActivity());
                // Four equal-width columns, stretched to fill the screen width.
                gv.setNumColumns(4);
                gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gv.setBackgroundResource(R.color.bg_white);
                LinearLayout.LayoutParams gvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                gvParams.setMargins(0, DimenUtils.dp2px(1), 0, 0);
                gv.setLayoutParams(gvParams);
                GameGridAdapter adapter = new GameGridAdapter(forum.categories);
                gv.setAdapter(adapter);
                mContainerLayout.addView(gv);
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), ArticleListActivity.class);
                        // The tapped grid position indexes the same forum.categories list the
                        // adapter was built from.
                        intent.putExtra("category_id", forum.categories.get(position).id);
                        intent.putExtra("category_name", forum.categories.get(position).name);
                        startActivity(intent);
                    }
                });
            }
        }
        // Null when the response had no articles. Final so that the row click listener can index
        // it.
        final ArrayList<Article> articleList = (ArrayList<Article>) map.get("list");
        if (articleList != null) {
            ArticleListAdapter adapter = new ArticleListAdapter(articleList);
            NestedListView lv = new NestedListView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DimenUtils.dp2px(8), 0, 0);
            lv.setLayoutParams(params);
            // The height is set after the divider because setDivider also changes the divider
            // height. No divider is drawn, so the 1dp gap between rows shows the background.
            lv.setDivider(null);
            lv.setDividerHeight(DimenUtils.dp2px(1));
            // A transparent cache hint and selector give rows no highlight when scrolled or
            // pressed.
            lv.setCacheColorHint(getResources().getColor(android.R.color.transparent));
            lv.setSelector(android.R.color.transparent);
            mContainerLayout.addView(lv);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Article article = articleList.get(position);
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article_id", article.id);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Static and run on an io thread. It takes no paging parameters and emits one map, or an
     * error, per subscription.
     */
    private static Observable<HashMap<String, Object>> getHttpData() {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, Object>>() {
            @Override
            public void call(Subscriber<? super HashMap<String, Object>> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                HttpClient.getInstance().syncPost(
                        "http://api.sdk.gamebox.example/Box/Forum/Index",
                        StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        HashMap<String, Object> dataMap = new HashMap<>();
                                        // Unlike optJSONArray, getJSONObject throws when "Data" is
                                        // missing. The catch below turns that into onError.
                                        JSONObject data = response.getJSONObject("Data");
                                        JSONArray list = data.optJSONArray("list");
                                        if (list != null) {
                                            ArrayList<Article> newsList = new ArrayList<>();
                                            for (int i = 0; i < list.length(); i++) {
                                                newsList.add(Article.parseJson(list.getJSONObject(i)));
                                            }
                                            // Only a non-empty list is stored, so updateView's
                                            // null check covers both the missing and the empty
                                            // case.
                                            if (newsList.size() > 0) {
                                                dataMap.put("list", newsList);
                                            }
                                        }
                                        JSONArray category = data.optJSONArray("category");
                                        if (category != null) {
                                            ArrayList<Forum> forumList = new ArrayList<>();
                                            for (int i = 0; i < category.length(); i++) {
                                                forumList.add(Forum.parseJson(category.getJSONObject(i)));
                                            }
                                            if (forumList.size() > 0) {
                                                dataMap.put("category", forumList);
                                            }
                                        }
                                        // The map may be empty, in which case updateView adds
                                        // nothing to the page.
                                        subscriber.onNext(dataMap);
                                        subscriber.onCompleted();
                                    } else {
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            // Both failure overloads pass the HTTP library's throwable on as the
                            // error, so the toast shows its message.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                subscriber.onError(throwable);
                            }
                        }
                );
            }
        }).subscribeOn(Schedulers.io());
    }
}
