// Stand-in for the app's backend: in-memory state seeded from stubs/seed.json and the answer of every endpoint.
package com.dordavex.gameintro.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Each answer is computed from the request parameters and this state; methods are called under the server's lock. */
public class StubState {
    private static final long HOUR = 3600_000L;
    private final long base = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    private final JSONObject app;
    private final List<JSONObject> versions, categories, games, servers, articles, gifts, forums, forumArticles, pushes;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<Integer, List<String>> stock = new HashMap<>();
    private final List<JSONObject> draws = new ArrayList<>();      // {uid, giftId, code, time}
    private final List<JSONObject> plays = new ArrayList<>();      // {uid, gameId, time}
    private final List<JSONObject> reports = new ArrayList<>();    // statistics of every kind
    private final Map<String, Set<Integer>> pushed = new HashMap<>();
    private final Map<String, Integer> hotCursor = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String[]> lastSms = new HashMap<>();  // phone -> {text, secret}
    private final Set<String> down, busy, chunked; // endpoints answering an error page, endpoints answering 503, files sent without a length
    private int nextReplyId = 1;

    StubState(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        app = seed.getJSONObject("app");
        versions = list(seed, "versions");
        categories = list(seed, "categories");
        games = list(seed, "games");
        servers = list(seed, "servers");
        articles = list(seed, "articles");
        gifts = list(seed, "gifts");
        forums = list(seed, "forums");
        forumArticles = list(seed, "forumArticles");
        pushes = list(seed, "pushMessages");
        for (JSONObject s : servers) s.put("sttime", (base + s.getLong("hoursFromNow") * HOUR) / 1000);
        servers.sort(Comparator.comparingLong(s -> s.optLong("sttime")));
        for (JSONObject a : articles) a.put("pubTime", time(base - a.getLong("hoursAgo") * HOUR));
        articles.sort(Comparator.comparingLong(a -> a.optLong("hoursAgo")));
        for (JSONObject g : gifts) {
            g.put("endTime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(base + g.getLong("daysLeft") * 24 * HOUR)));
            List<String> codes = new ArrayList<>();
            JSONArray c = g.getJSONArray("codes");
            for (int i = 0; i < c.length(); i++) codes.add(c.getString(i));
            stock.put(g.getInt("id"), codes);
        }
        for (JSONObject a : forumArticles) {
            a.put("at", base - a.getLong("hoursAgo") * HOUR);
            JSONArray r = a.getJSONArray("replies");
            for (int i = 0; i < r.length(); i++) {
                r.getJSONObject(i).put("id", nextReplyId++).put("at", base - r.getJSONObject(i).getLong("hoursAgo") * HOUR);
            }
        }
        forumArticles.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("at")).reversed());
        for (JSONObject a : list(seed, "accounts")) {
            a.put("timestamp", (base - a.getLong("daysAgo") * 24 * HOUR) / 1000);
            accounts.put(a.getString("uid"), a);
        }
        down = paths(seed, "down");
        busy = paths(seed, "busy");
        chunked = paths(seed, "chunked");
    }

    /** Whether the seed lists this game file as streamed: it is sent in chunks, with no Content-Length. */
    boolean chunked(String path) {
        return chunked.contains(path);
    }

    /** Whether the seed lists this endpoint as down: it answers as a failing gateway does, with an HTML page. */
    boolean down(String path) {
        return down.contains(path);
    }

    /** Whether the seed lists this endpoint as busy: it answers 503 with a JSON error body. */
    boolean busy(String path) {
        return busy.contains(path);
    }

    /** The answer for a path, or null when no endpoint has that path. */
    JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/Box/App/initial": return ok(obj("gamedisplay", app.optString("gamedisplay")));
            case "/Box/App/Version": return version();
            case "/Box/Index/appStatis": return report("appStatis", p, "type", "imeiId");
            case "/Box/Index/PageView": return report("pageView", p, "type");
            case "/Box/Index/DownloadStatis": return downloadStatis(p);
            case "/Box/Index/PlayGame": return playGame(p);
            case "/Common/Message/PushMsg": return pushMsg(p);
            case "/Box/App/ArticleList": return ok(page(articlesOf(p.get("type"), null), p, a -> strategyJson(a, false)));
            case "/Box/App/ArticleInfo": return articleInfo(p);
            case "/Box/App/GameCenter": return gameCenter();
            case "/Box/Index/AdsPush": return adsPush();
            case "/Box/Index/Ranking": return ok(page(byDownloads(games), p, g -> gameJson(g, false)));
            case "/Box/Game/GameList": return gameList(p);
            case "/Box/Game/Category": return ok(array(categories, c -> pick(c, "id", "icon", "name", "desc")));
            case "/Box/Game/ServerList": return ok(page(servers, p, this::serverJson));
            case "/Box/Game/hotSearch": return hotSearch(p);
            case "/Box/Game/Info": return gameInfo(p);
            case "/Box/Game/Recomment": return recommend(p);
            case "/Box/Game/Raiders": return ok(page(articlesOf(null, num(p, "gameId", -1)), p, a -> pick(a, "id", "title").put("content", a.optString("description"))));
            case "/Box/News/Index": return ok(obj("slideImage", array(slides(), g -> gameJson(g, false)), "newsList", page(articlesOf("1", null), p, this::newsJson)));
            case "/Box/News/Info": return newsInfo(p);
            case "/Box/Game/Gift": return giftList(p);
            case "/Box/Game/DrawGift": return drawGift(p);
            case "/Box/Accounts/GetedGift": return drawnGifts(p);
            case "/Box/Accounts/LogOn": return logOn(p);
            case "/Box/Accounts/LogOut": return accounts.containsKey(s(p, "uid")) ? ok("已退出登录", "") : fail("用户不存在", "");
            case "/Box/Accounts/ChangePassword": return changePassword(p);
            case "/Box/Accounts/GetCodeBoundPhone": return codeBindPhone(p);
            case "/Box/Accounts/BoundPhone": return bindPhone(p);
            case "/Box/Accounts/GetCodeFindPwd": return codeFindPassword(p);
            case "/Box/Accounts/FindPassword": return findPassword(p);
            case "/Box/Accounts/GetAccountRencend": return accountRecent(p);
            case "/Box/Forum/Index": return forumIndex();
            case "/Box/Forum/ArtList": return forumList(p);
            case "/Box/Forum/Info": return forumInfo(p);
            case "/Box/Forum/Reply": return reply(p);
            default: return null;
        }
    }

    // ---- app, statistics, push

    private JSONObject version() throws JSONException {
        JSONObject newest = null;
        for (JSONObject v : versions) if (newest == null || v.getInt("code") > newest.getInt("code")) newest = v;
        return newest == null ? fail("没有版本信息", "") : ok(pick(newest, "id", "name", "downloadUrl", "code", "force", "desc"));
    }

    private JSONObject report(String kind, Map<String, String> p, String... keys) throws JSONException {
        JSONObject r = obj("kind", kind, "udid", s(p, "udid"), "at", System.currentTimeMillis());
        for (String k : keys) r.put(k, s(p, k));
        reports.add(r);
        int n = 0;
        for (JSONObject o : reports) if (o.getString("kind").equals(kind)) n++;
        return ok(n);
    }

    private JSONObject downloadStatis(Map<String, String> p) throws JSONException {
        JSONObject g = game(num(p, "gameId", -1));
        if (g == null) return fail("游戏不存在", "");
        report("download", p, "gameId", "type", "dlType");
        g.put("download", g.getInt("download") + 1);
        return ok(g.getInt("download"));
    }

    private JSONObject playGame(Map<String, String> p) throws JSONException {
        JSONObject g = game(num(p, "gameId", -1));
        if (g == null) return fail("游戏不存在", "");
        plays.add(0, obj("uid", s(p, "uid"), "gameId", g.getInt("id"), "at", System.currentTimeMillis()));
        return ok(plays.size());
    }

    private JSONObject pushMsg(Map<String, String> p) throws JSONException {
        Set<Integer> sent = pushed.computeIfAbsent(s(p, "udid"), k -> new HashSet<>());
        for (JSONObject m : pushes) {
            if (sent.add(m.getInt("id"))) return ok(pick(m, "title", "message", "type", "tid", "url"));
        }
        return fail("没有新消息", "");
    }

    // ---- articles (strategies type 4, news type 1)

    private List<JSONObject> articlesOf(String type, Integer gameId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : articles) {
            if ((type == null || type.equals(a.optString("type"))) && (gameId == null || gameId == a.optInt("gameId"))) out.add(a);
        }
        return out;
    }

    private JSONObject article(int id) {
        for (JSONObject a : articles) if (a.optInt("id") == id) return a;
        return null;
    }

    private JSONObject strategyJson(JSONObject a, boolean withContent) throws JSONException {
        JSONObject o = pick(a, "id", "title", "image", "description", "author", "source", "pubTime").put("type_id", a.optInt("gameId"));
        if (withContent) o.put("content", a.optString("content"));
        return o;
    }

    private JSONObject newsJson(JSONObject a) throws JSONException {
        return pick(a, "id", "type", "title", "author", "source", "pubTime", "content");
    }

    private JSONObject articleInfo(Map<String, String> p) throws JSONException {
        JSONObject a = article(num(p, "aid", -1));
        if (a == null) return fail("文章不存在", "");
        List<JSONObject> same = articlesOf(p.containsKey("type") ? s(p, "type") : a.optString("type"), null);
        int i = same.indexOf(a);
        if (i < 0) return fail("文章不存在", "");
        return ok(strategyJson(a, true).put("preAid", i > 0 ? same.get(i - 1).getInt("id") : 0)
                .put("nextAid", i < same.size() - 1 ? same.get(i + 1).getInt("id") : 0));
    }

    private JSONObject newsInfo(Map<String, String> p) throws JSONException {
        JSONObject a = article(num(p, "articleId", -1));
        return a == null ? fail("资讯不存在", "") : ok(newsJson(a));
    }

    // ---- games

    private JSONObject game(int id) {
        for (JSONObject g : games) if (g.optInt("id") == id) return g;
        return null;
    }

    private JSONObject gameJson(JSONObject g, boolean full) throws JSONException {
        JSONObject o = pick(g, "id", "name", "icon", "banner", "status", "version", "download", "desc", "downloadUrl", "package");
        for (JSONObject c : categories) if (c.getInt("id") == g.optInt("catId")) o.put("type", c.getString("name"));
        o.put("size", String.format(Locale.US, "%.1f", StubServer.fileLength(g.optString("downloadUrl")) / 1048576.0)); // in MB
        if (full) o.put("poster", g.optJSONArray("poster"));
        return o;
    }

    private JSONObject serverJson(JSONObject s) throws JSONException {
        return gameJson(game(s.getInt("gameId")), false).put("sttime", String.valueOf(s.getLong("sttime"))).put("serverName", s.getString("serverName"));
    }

    private List<JSONObject> byDownloads(List<JSONObject> in) {
        List<JSONObject> out = new ArrayList<>(in);
        out.sort(Comparator.comparingInt((JSONObject g) -> g.optInt("download")).reversed());
        return out;
    }

    private List<JSONObject> where(List<JSONObject> in, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : in) if (keep.test(o)) out.add(o);
        return out;
    }

    private List<JSONObject> slides() {
        return where(byDownloads(games), g -> !g.optString("banner").isEmpty());
    }

    private JSONObject gameCenter() throws JSONException {
        List<JSONObject> jp = where(byDownloads(games), g -> g.optInt("isJp") == 1);
        List<JSONObject> giftsLeft = where(gifts, g -> !stock.get(g.optInt("id")).isEmpty());
        giftsLeft.sort(Comparator.comparingInt((JSONObject g) -> g.optInt("isRecoment")).reversed());
        long soon = (System.currentTimeMillis() - 12 * HOUR) / 1000;
        return ok(obj("slideImages", array(first(slides(), 4), g -> gameJson(g, false)),
                "gift", array(first(giftsLeft, 4), this::giftJson),
                "news", array(first(articlesOf("1", null), 3), this::newsJson),
                "newGames", array(first(where(games, g -> g.optInt("isNew") == 1), 4), g -> gameJson(g, false)),
                "xbtj", jp.isEmpty() ? null : gameJson(jp.get(0), false),
                "jpGames", array(first(jp, 4), g -> gameJson(g, false)),
                "openService", array(first(where(servers, s -> s.optLong("sttime") >= soon), 4), this::serverJson)));
    }

    private JSONObject adsPush() throws JSONException {
        List<JSONObject> slide = slides();
        if (slide.isEmpty()) return fail("没有推荐", "");
        List<JSONObject> rest = where(byDownloads(games), g -> g != slide.get(0));
        return ok(obj("slideImages", gameJson(slide.get(0), false), "games", array(first(rest, 2), g -> gameJson(g, false))));
    }

    private JSONObject gameList(Map<String, String> p) throws JSONException {
        int cat = num(p, "catId", -1);
        String kw = s(p, "keywords").trim().toLowerCase(Locale.ROOT);
        boolean isNew = "1".equals(p.get("isNew")), isJp = "1".equals(p.get("isJp"));
        List<JSONObject> out = where(games, g -> (cat == -1 || g.optInt("catId") == cat)
                && (!isNew || g.optInt("isNew") == 1) && (!isJp || g.optInt("isJp") == 1)
                && (kw.isEmpty() || g.optString("name").toLowerCase(Locale.ROOT).contains(kw)));
        return ok(page(out, p, g -> gameJson(g, false)));
    }

    private JSONObject hotSearch(Map<String, String> p) throws JSONException {
        List<JSONObject> hot = byDownloads(games);
        int batch = Math.min(6, hot.size()), from = hotCursor.getOrDefault(s(p, "udid"), 0);
        hotCursor.put(s(p, "udid"), hot.isEmpty() ? 0 : (from + batch) % hot.size());
        JSONArray out = new JSONArray();
        for (int i = 0; i < batch; i++) out.put(gameJson(hot.get((from + i) % hot.size()), false));
        return ok(out);
    }

    private JSONObject gameInfo(Map<String, String> p) throws JSONException {
        JSONObject g = game(num(p, "gameId", -1));
        return g == null ? fail("游戏不存在", "") : ok(gameJson(g, true));
    }

    private JSONObject recommend(Map<String, String> p) throws JSONException {
        JSONObject g = game(num(p, "gameId", -1));
        if (g == null) return fail("游戏不存在", "");
        List<JSONObject> out = where(byDownloads(games), o -> o != g && o.optInt("catId") == g.optInt("catId"));
        for (JSONObject o : byDownloads(games)) if (o != g && !out.contains(o)) out.add(o);
        return ok(array(first(out, 4), o -> gameJson(o, false)));
    }

    // ---- gifts

    private JSONObject giftJson(JSONObject g) throws JSONException {
        JSONObject game = game(g.optInt("gameId"));
        return pick(g, "id", "gameId", "title", "description", "endTime", "isRecoment")
                .put("icon", game == null ? "" : game.optString("icon")) // lastNum: share of the codes left, in percent
                .put("lastNum", 100 * stock.get(g.optInt("id")).size() / Math.max(1, g.getJSONArray("codes").length()));
    }

    private JSONObject gift(int id) {
        for (JSONObject g : gifts) if (g.optInt("id") == id) return g;
        return null;
    }

    private JSONObject giftList(Map<String, String> p) throws JSONException {
        int gameId = num(p, "gameId", -1);
        return ok(page(where(gifts, g -> gameId == -1 || g.optInt("gameId") == gameId), p, this::giftJson));
    }

    private JSONObject drawGift(Map<String, String> p) throws JSONException {
        String uid = s(p, "uid");
        JSONObject g = gift(num(p, "giftId", -1));
        if (!accounts.containsKey(uid)) return fail("请先登录", "");
        if (g == null) return fail("礼包不存在", "");
        for (JSONObject d : draws) {
            if (d.getString("uid").equals(uid) && d.getInt("giftId") == g.getInt("id")) return fail("您已领取过该礼包", d.getString("code"));
        }
        List<String> left = stock.get(g.getInt("id"));
        if (left.isEmpty()) return fail("礼包已领完", JSONObject.NULL); // no code: Data is null
        String code = left.remove(0);
        draws.add(0, obj("uid", uid, "giftId", g.getInt("id"), "code", code, "at", System.currentTimeMillis()));
        return ok("领取成功", code);
    }

    private List<JSONObject> drawnBy(String uid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : draws) if (d.getString("uid").equals(uid)) out.add(giftJson(gift(d.getInt("giftId"))).put("code", d.getString("code")));
        return out;
    }

    private JSONObject drawnGifts(Map<String, String> p) throws JSONException {
        if (!accounts.containsKey(s(p, "uid"))) return fail("请先登录", "");
        return ok(page(drawnBy(s(p, "uid")), p, o -> o));
    }

    // ---- accounts (a plain sign-in stand-in; codes and new passwords are "sent" by printing them)

    private JSONObject account(String username) {
        for (JSONObject a : accounts.values()) if (a.optString("username").equals(username)) return a;
        return null;
    }

    private JSONObject logOn(Map<String, String> p) throws JSONException {
        JSONObject a = null;
        if (!s(p, "userName").isEmpty()) a = account(s(p, "userName"));
        else if (!s(p, "mobile").isEmpty()) {
            for (JSONObject o : accounts.values()) if (o.optString("mobile").equals(s(p, "mobile"))) a = o;
        }
        if (a == null || !a.getString("password").equals(s(p, "password"))) return fail("用户名或密码错误", "");
        return ok("登录成功", pick(a, "uid", "username", "userType", "timestamp"));
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        JSONObject a = accounts.get(s(p, "uid"));
        if (a == null) return fail("用户不存在", "");
        if (!a.getString("password").equals(s(p, "password"))) return fail("原密码错误", "");
        if (s(p, "newPassword").isEmpty()) return fail("新密码不能为空", "");
        if (!s(p, "newPassword").equals(s(p, "confirmPassword"))) return fail("两次输入的密码不一致", "");
        a.put("password", s(p, "newPassword"));
        return ok("修改密码成功", "");
    }

    private JSONObject codeBindPhone(Map<String, String> p) throws JSONException {
        String uid = s(p, "uid"), mobile = s(p, "mobile");
        if (!accounts.containsKey(uid)) return fail("请先登录", "");
        if (!mobile.matches("1\\d{10}")) return fail("手机号格式不正确", "");
        for (JSONObject o : accounts.values()) {
            if (mobile.equals(o.optString("mobile")) && !uid.equals(o.optString("uid"))) return fail("该手机号已被绑定", "");
        }
        return sendCode("bind:" + uid + ":" + mobile, mobile, "绑定手机");
    }

    private JSONObject bindPhone(Map<String, String> p) throws JSONException {
        String key = "bind:" + s(p, "uid") + ":" + s(p, "mobile");
        if (s(p, "code").isEmpty() || !s(p, "code").equals(pendingCodes.get(key))) return fail("验证码错误", "");
        pendingCodes.remove(key);
        accounts.get(s(p, "uid")).put("mobile", s(p, "mobile"));
        return ok("绑定成功", "");
    }

    private JSONObject codeFindPassword(Map<String, String> p) throws JSONException {
        JSONObject a = account(s(p, "userName"));
        if (a == null) return fail("用户不存在", "");
        if (a.optString("mobile").isEmpty() || !a.optString("mobile").equals(s(p, "mobile"))) return fail("用户名与绑定手机不匹配", "");
        return sendCode("find:" + s(p, "userName") + ":" + s(p, "mobile"), s(p, "mobile"), "找回密码");
    }

    private JSONObject findPassword(Map<String, String> p) throws JSONException {
        String key = "find:" + s(p, "userName") + ":" + s(p, "mobile");
        if (s(p, "code").isEmpty() || !s(p, "code").equals(pendingCodes.get(key))) return fail("验证码错误", "");
        pendingCodes.remove(key);
        String password = digits(6);
        account(s(p, "userName")).put("password", password);
        sms(s(p, "mobile"), "您的新密码是 " + password + "，请登录后及时修改。", password);
        return ok("新密码已通过短信发送", "");
    }

    private JSONObject sendCode(String key, String mobile, String purpose) throws JSONException {
        String code = digits(6);
        pendingCodes.put(key, code);
        sms(mobile, "验证码 " + code + "，用于" + purpose + "。", code);
        return ok("验证码已发送", "");
    }

    private void sms(String phone, String text, String secret) {
        lastSms.put(phone, new String[] {text, secret});
        System.out.println("[SMS stand-in] to " + phone + ": " + text);
    }

    int reports(String kind, String type) {
        int n = 0;
        for (JSONObject r : reports) if (r.optString("kind").equals(kind) && r.optString("type").equals(type)) n++;
        return n;
    }

    /** The text and the code (or new password) of the last SMS sent to the phone, or null. */
    String[] lastSms(String phone) {
        return lastSms.get(phone);
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    private JSONObject accountRecent(Map<String, String> p) throws JSONException {
        String uid = s(p, "uid");
        List<JSONObject> played = new ArrayList<>();
        for (JSONObject pl : plays) {
            JSONObject g = game(pl.getInt("gameId"));
            if (pl.getString("uid").equals(uid) && !played.contains(g)) played.add(g);
        }
        List<JSONObject> others = where(byDownloads(games), g -> !played.contains(g));
        return ok(obj("RencendGames", array(first(played, 4), g -> gameJson(g, false)),
                "RencendGifts", array(first(drawnBy(uid), 4), o -> o),
                "RecommendGames", array(first(others, 4), g -> gameJson(g, false))));
    }

    // ---- forum

    private JSONObject forumArticle(int id) {
        for (JSONObject a : forumArticles) if (a.optInt("id") == id) return a;
        return null;
    }

    private JSONObject forumJson(JSONObject a) throws JSONException {
        JSONObject user = accounts.get(a.optString("uid"));
        return pick(a, "id", "title", "content").put("time", time(a.getLong("at")))
                .put("username", user == null ? "" : user.optString("username"))
                .put("icon", "http://img.gamebox.example/avatar/" + a.optString("uid") + ".png")
                .put("isNew", System.currentTimeMillis() - a.getLong("at") < 24 * HOUR ? 1 : 0);
    }

    private JSONObject forumIndex() throws JSONException {
        return ok(obj("category", array(forums, f -> f), "list", array(first(forumArticles, 10), this::forumJson)));
    }

    private JSONObject forumList(Map<String, String> p) throws JSONException {
        String kw = s(p, "keywords").trim();
        int cat = num(p, "catId", -1);
        List<JSONObject> out = kw.isEmpty() ? where(forumArticles, a -> a.optInt("catId") == cat)
                : where(forumArticles, a -> a.optString("title").contains(kw) || a.optString("content").contains(kw));
        return ok(page(out, p, this::forumJson));
    }

    private JSONObject forumInfo(Map<String, String> p) throws JSONException {
        JSONObject a = forumArticle(num(p, "articleId", -1));
        if (a == null) return fail("帖子不存在", "");
        JSONArray replies = new JSONArray(), r = a.getJSONArray("replies");
        for (int i = 0; i < r.length(); i++) {
            JSONObject o = r.getJSONObject(i), user = accounts.get(o.optString("uid"));
            replies.put(obj("id", o.getInt("id"), "username", user == null ? "" : user.optString("username"),
                    "content", o.optString("content"), "reply_time", time(o.getLong("at"))));
        }
        return ok(obj("info", forumJson(a), "replyList", replies));
    }

    private JSONObject reply(Map<String, String> p) throws JSONException {
        JSONObject a = forumArticle(num(p, "articleId", -1));
        if (a == null) return fail("帖子不存在", "");
        if (!accounts.containsKey(s(p, "uid"))) return fail("请先登录", "");
        if (s(p, "content").trim().isEmpty()) return fail("回复内容不能为空", "");
        a.getJSONArray("replies").put(obj("id", nextReplyId++, "uid", s(p, "uid"), "content", s(p, "content").trim(), "at", System.currentTimeMillis()));
        return ok("回复成功", "");
    }

    // ---- helpers

    interface Json<T> { JSONObject of(T t) throws JSONException; }

    private static JSONObject ok(Object data) throws JSONException {
        return ok("成功", data);
    }

    private static JSONObject ok(String msg, Object data) throws JSONException {
        return obj("Result", true, "Msg", msg, "Data", data);
    }

    private static JSONObject fail(String msg, Object data) throws JSONException {
        return obj("Result", false, "Msg", msg, "Data", data);
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) if (from.has(k)) o.put(k, from.get(k));
        return o;
    }

    private static <T> JSONArray array(List<T> in, Json<T> f) throws JSONException {
        JSONArray out = new JSONArray();
        for (T t : in) out.put(f.of(t));
        return out;
    }

    private static <T> List<T> first(List<T> in, int n) {
        return in.subList(0, Math.min(n, in.size()));
    }

    /** One page (pageIndex from 1, pageSize default 20) of the list. */
    private static <T> JSONArray page(List<T> in, Map<String, String> p, Json<T> f) throws JSONException {
        int size = Math.max(1, num(p, "pageSize", 20)), from = (Math.max(1, num(p, "pageIndex", 1)) - 1) * size;
        return array(in.subList(Math.min(from, in.size()), Math.min(from + size, in.size())), f);
    }

    private static Set<String> paths(JSONObject seed, String key) throws JSONException {
        Set<String> out = new HashSet<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(s(p, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }
}
