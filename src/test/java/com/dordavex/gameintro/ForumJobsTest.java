/*
 * Drives the forum screens end to end under Robolectric through the step helpers inherited from
 * JobSteps. The first job walks from the forum tab into a category's article list, then an
 * article's replies, then a reply that succeeds only after a login. The second job seeds the
 * backend with failing paths and checks that each forum screen ends its wait. The third job
 * searches articles by keyword. The expected titles, names and counts follow the data the backend
 * serves.
 */
package com.dordavex.gameintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordavex.gameintro.activity.ArticleDetailActivity;
import com.dordavex.gameintro.activity.ArticleListActivity;
import com.dordavex.gameintro.activity.GameMainActivity;
import com.dordavex.gameintro.activity.ReplyActivity;
import com.dordavex.gameintro.activity.SearchForumActivity;
import com.dordavex.gameintro.fragment.ForumFragment;
import com.dordavex.gameintro.view.LoadingDialog;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, job 8: the forum tab, its category lists, article details with replies, and forum search. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest extends JobSteps {

    @Test
    public void forumCategoryOpensArticlesAndALoggedInReplyShowsInTheDetail() throws Exception {
        GameMainActivity main = launch(GameMainActivity.class);
        LinearLayout forum = fragment(main, ForumFragment.class).getView().findViewById(R.id.layout_container);
        // Once loaded, the container holds five children, and the checks below read them as
        // headers at 0 and 2 and lists at 1 and 4.
        await("forum", () -> forum.getChildCount() == 5);
        assertTrue(texts(forum.getChildAt(0)).startsWith("热门游戏活动专区|"));
        assertTrue(texts(forum.getChildAt(2)).startsWith("综合讨论活动专区|"));
        AbsListView grid = (AbsListView) forum.getChildAt(1);
        // Each grid cell's texts are joined with a trailing separator, so this compares both
        // category names and their order at once.
        assertEquals("[星海征途|, 三国烽火|]", rows(grid).toString());
        assertTrue(rows((AbsListView) forum.getChildAt(4)).get(0).startsWith("新|希望增加夜间模式|starpilot|"));
        // Tapping the first cell opens that category, whose name the article list then shows as
        // its action bar title.
        grid.performItemClick(null, 0, 0);
        ArticleListActivity list = next(ArticleListActivity.class);
        ListView articles = list.findViewById(R.id.lv);
        // There are three rows, two articles and then a closing footer row that is checked at
        // index 2.
        await("articles", () -> articles.getCount() == 3);
        assertEquals("星海征途", list.getSupportActionBar().getTitle());
        assertTrue(rows(articles).get(1).startsWith("跃迁卡住怎么办|q58213907|"));
        assertEquals("没有更多了|", rows(articles).get(2));
        articles.performItemClick(null, 0, 0);
        ArticleDetailActivity detail = next(ArticleDetailActivity.class);
        ListView replies = detail.findViewById(R.id.lv);
        await("replies", () -> replies.getCount() == 1);
        assertEquals("求组队刷星际海盗", text(root(detail), R.id.tv_title));
        assertTrue(rows(replies).get(0).startsWith("q58213907|") && rows(replies).get(0).endsWith("|算我一个|"));
        // Tapping reply before any login only raises a toast, and no reply screen starts.
        shadowOf(detail).clickMenuItem(R.id.action_reply);
        awaitToast("登录后才能评论");

        // The login goes through the main screen's 我的 tab while the detail stays open, so the same
        // detail's menu is tapped again afterwards and this time it opens ReplyActivity.
        click(mine(main), R.id.layout_user);
        loginInDialog("starpilot", "pilot123");
        shadowOf(detail).clickMenuItem(R.id.action_reply);
        ReplyActivity reply = next(ReplyActivity.class);
        // Sending with an empty box is refused with a toast, and the later sends happen on the
        // same screen.
        shadowOf(reply).clickMenuItem(R.id.action_send);
        awaitToast("说点什么吧");
        // The typed text has spaces at both ends, and the new reply row checked below ends with
        // the text trimmed.
        type(root(reply), R.id.et, "  今晚九点见 ");
        shadowOf(reply).clickMenuItem(R.id.action_send);
        awaitToast("评论成功");
        assertTrue(reply.isFinishing());
        // The detail's reply list grows by one without the detail being reopened.
        await("new reply", () -> replies.getCount() == 2);
        assertTrue(rows(replies).get(1).startsWith("starpilot|") && rows(replies).get(1).endsWith("|今晚九点见|"));
    }

    @Test
    public void forumScreensEndTheirWaitWhenTheBackendAnswersAnErrorPage() throws Exception {
        // Marks the article-list and reply paths as down, so both requests get an error answer.
        TestBackend.seed(s -> s.put("down", new JSONArray().put("/Box/Forum/ArtList").put("/Box/Forum/Reply")));
        ListView articles = launch(ArticleListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ArticleListActivity.class)
                .putExtra("category_id", 11).putExtra("category_name", "星海征途")).findViewById(R.id.lv);
        // The list ends up with a single failure row and no articles.
        await("list fails", () -> rows(articles).equals(Collections.singletonList("网络不给力|")));

        View bar = launch(SearchForumActivity.class).getSupportActionBar().getCustomView();
        type(bar, R.id.et_search, "跃迁");
        click(bar, R.id.tv_search);
        awaitToast("网络不给力");
        // No loading dialog remains shown after the failed search.
        assertNull(shownDialog(LoadingDialog.class));

        // The reply screen is launched directly after a login, with only the article id as its
        // extra.
        loginOnMine("starpilot", "pilot123");
        ReplyActivity reply = launch(ReplyActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class).putExtra("article_id", 1001));
        type(root(reply), R.id.et, "今晚九点见");
        // The toast count is taken first, so the wait below can tell a new toast from earlier
        // ones.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(reply).clickMenuItem(R.id.action_send);
        await("reply fails", () -> ShadowToast.shownToastCount() > toasts && shownDialog(LoadingDialog.class) == null);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        // A failed send leaves the reply screen open.
        assertFalse(reply.isFinishing());
    }

    @Test
    public void forumSearchListsMatchingArticles() throws Exception {
        GameMainActivity main = launch(GameMainActivity.class);
        click(fragment(main, ForumFragment.class).getView(), R.id.layout_search);
        SearchForumActivity search = next(SearchForumActivity.class);
        View bar = search.getSupportActionBar().getCustomView();
        ListView found = search.findViewById(R.id.lv);
        click(bar, R.id.tv_search);
        // Searching with an empty box gives a toast without filling the list.
        awaitToast("请输入关键字");
        type(bar, R.id.et_search, "跃迁");
        click(bar, R.id.tv_search);
        await("found", () -> found.getCount() == 1);
        assertTrue(rows(found).get(0).startsWith("跃迁卡住怎么办|"));
        type(bar, R.id.et_search, "夜间模式之外");
        click(bar, R.id.tv_search);
        awaitToast("搜索不到相关文章");
        // A search with no match empties the list instead of keeping the earlier result.
        assertEquals(0, found.getCount());
    }
}
