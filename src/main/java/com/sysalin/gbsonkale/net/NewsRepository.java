/*
 * Reads the site's news API (GET on Config.BASE_URL + /api/v1/?resource=NAME): categories, active
 * modules, the news lists, authors, videos and content pages. List replies are JSON arrays; news
 * items without a url or title are dropped, and missing fields take the models' defaults.
 */
package com.sysalin.gbsonkale.net;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.model.AuthorItem;
import com.sysalin.gbsonkale.model.Category;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.model.PageBlock;
import com.sysalin.gbsonkale.model.VideoItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsRepository {
    /**
     * Every request is this prefix plus a resource name and any extra parameters, so
     * fetchCategory("spor") asks for ...?resource=news&category=spor.
     */
    private static final String API = Config.BASE_URL + "/api/v1/?resource=";

    /**
     * Not instantiable; every method is static and blocks on the network, so callers run them off
     * the UI thread.
     */
    private NewsRepository() {}

    /** A module the site has switched on: "authors" and "live" open screens, others their url. */
    public static final class SiteModule {
        /**
         * Never null: a missing key or url is stored as an empty string.
         */
        public final String key;
        public final String url;

        public SiteModule(String key, String url) {
            this.key = key == null ? "" : key;
            this.url = url == null ? "" : url;
        }
    }

    /** A content page: its title and body blocks. */
    public static final class PageData {
        public final String title;
        /**
         * Stored as given; fetchPage always passes a list, empty when the reply has no blocks.
         */
        public final List<PageBlock> blocks;

        public PageData(String title, List<PageBlock> blocks) {
            this.title = title == null ? "" : title;
            this.blocks = blocks;
        }
    }

    /**
     * Entries that are not JSON objects are skipped, and so is any category whose slug is empty.
     */
    public static List<Category> fetchCategories() throws Exception {
        List<Category> out = new ArrayList<>();
        JSONArray a = array("categories");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // The slug is what fetchCategory sends, so a category without one could not be
            // requested; an empty name is kept.
            if (o != null && !o.optString("slug", "").isEmpty()) out.add(new Category(o.optString("name", ""), o.optString("slug", "")));
        }
        return out;
    }

    /**
     * Unlike the news lists, nothing is filtered here beyond entries that are not objects; a
     * module with an empty key or url is still returned.
     */
    public static List<SiteModule> fetchActiveModules() throws Exception {
        List<SiteModule> out = new ArrayList<>();
        JSONArray a = array("modules");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(new SiteModule(o.optString("key", ""), o.optString("url", "")));
        }
        return out;
    }

    public static List<NewsItem> fetchHeadlines() throws Exception { return news("news&headlines=1"); }
    public static List<NewsItem> fetchHome() throws Exception { return news("news"); }
    /**
     * enc keeps user text from breaking the query: a value containing "&" or "=" arrives as one
     * encoded parameter.
     */
    public static List<NewsItem> fetchCategory(String slug) throws Exception { return news("news&category=" + enc(slug)); }
    public static List<NewsItem> fetchColumns() throws Exception { return news("news&columns=1"); }
    /**
     * search("a&b") sends news&q=a%26b, so the server sees one q value rather than a stray b
     * parameter.
     */
    public static List<NewsItem> search(String query) throws Exception { return news("news&q=" + enc(query)); }
    public static List<NewsItem> fetchAuthorNews(String authorUrl) throws Exception { return news("news&author=" + enc(authorUrl)); }

    /**
     * Every field goes through str, so each is trimmed and never null; only entries that are not
     * objects are dropped.
     */
    public static List<AuthorItem> fetchAuthors() throws Exception {
        List<AuthorItem> out = new ArrayList<>();
        JSONArray a = array("authors");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(new AuthorItem(str(o, "name"), str(o, "title"), str(o, "image"), str(o, "url"), str(o, "date")));
        }
        return out;
    }

    /**
     * Same reading as fetchAuthors: trimmed strings for all four fields, non-object entries
     * skipped.
     */
    public static List<VideoItem> fetchVideos() throws Exception {
        List<VideoItem> out = new ArrayList<>();
        JSONArray a = array("videos");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(new VideoItem(str(o, "title"), str(o, "thumbnail"), str(o, "video_url"), str(o, "page_url")));
        }
        return out;
    }

    public static PageData fetchPage(String url) throws Exception {
        // The page reply is an object rather than an array, so this bypasses array(); a body that
        // is not a JSON object throws JSONException.
        JSONObject o = new JSONObject(Http.getJson(API + "page&url=" + enc(url)));
        // An {ok:false, message} reply (an unknown page) is a failed fetch, not an empty page.
        if (!o.optBoolean("ok", true)) throw new IllegalStateException(o.optString("message", "İçerik alınamadı."));
        List<PageBlock> blocks = new ArrayList<>();
        JSONArray a = o.optJSONArray("blocks");
        // The null check on a sits in the loop condition, so a reply with no blocks array yields
        // an empty list instead of failing.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject b = a.optJSONObject(i);
            // A block without a type counts as PageBlock.TEXT.
            if (b != null) blocks.add(new PageBlock(b.optInt("type", PageBlock.TEXT), str(b, "text"), str(b, "url")));
        }
        return new PageData(str(o, "title"), blocks);
    }

    /**
     * Shared by the six news fetchers, which differ only in the query suffix.
     */
    private static List<NewsItem> news(String query) throws Exception {
        List<NewsItem> out = new ArrayList<>();
        JSONArray a = array(query);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            NewsItem n = new NewsItem(str(o, "title"), str(o, "summary"), str(o, "category"), str(o, "category_slug"),
                    str(o, "image"), str(o, "fallback_image"), str(o, "url"), str(o, "published_at"), o.optBoolean("breaking", false));
            // Checked after trimming, so a title of "   " becomes empty and the item is dropped.
            if (!n.url.isEmpty() && !n.title.isEmpty()) out.add(n);
        }
        return out;
    }

    /** An {ok:false, message} object in place of the list throws with the server's message. */
    private static JSONArray array(String query) throws Exception {
        // Trimmed so that leading whitespace cannot hide the "{" of an error object.
        String body = Http.getJson(API + query).trim();
        // Any body that is neither an object nor a valid array makes the JSONArray constructor
        // throw.
        if (body.startsWith("{")) throw new IllegalStateException(new JSONObject(body).optString("message", "Sunucu yanıtı okunamadı."));
        return new JSONArray(body);
    }

    /** A missing or null field reads as an empty string, trimmed. */
    private static String str(JSONObject o, String key) {
        // isNull is checked first, so a JSON null and an absent key both give an empty string.
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    private static String enc(String value) throws Exception {
        // A null value encodes as an empty parameter; spaces become "+".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
