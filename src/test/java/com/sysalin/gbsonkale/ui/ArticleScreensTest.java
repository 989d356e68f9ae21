/*
 * Covers DetailActivity, PageActivity, AuthorActivity and LiveVideoActivity. Each is launched
 * through start with intent extras while the page, news and videos endpoints are stubbed. The
 * tests cover several behaviours. Extras are shown at once and fetched blocks are added later.
 * Links leave as started intents whose extras are checked. The save toggle is read back from
 * AppPrefs. Failed or missing content shows a note. texts(a) yields the screen's texts joined by
 * bars in screen order, and the exact-order assertions depend on that.
 */
package com.sysalin.gbsonkale.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest extends Fixture {
    static final String ART = "https://news-app.example/haber/kale";
    /**
     * The third block carries a url and is shown as a clickable İletişim view, which the tests
     * click to follow the link.
     */
    static final String PAGE = "{\"title\":\"Künye\",\"blocks\":[{\"type\":1,\"text\":\"Yayın Kurulu\"},{\"type\":2,\"text\":\"Gövde metni\"},"
            + "{\"type\":3,\"text\":\"İletişim\",\"url\":\"https://portal.example/iletisim\"}]}";

    @Test
    public void detailShowsExtrasThenBodyAndShares() throws Exception {
        on("page", PAGE);
        Activity a = start(DetailActivity.class, new Intent().putExtra("url", ART).putExtra("title", "Kale açıldı").putExtra("category", "Gündem")
                .putExtra("summary", "Özet").putExtra("published", "2026-01-01 10:00:00"));
        // Title, upper-cased category, time and summary come straight from the extras, before the
        // page reply is handled.
        assertTrue(texts(a).contains("GÜNDEM|Kale açıldı|2026-01-01 10:00:00|Özet|"));
        waitFor(() -> texts(a).contains("Gövde metni"));
        // The page request carries the article url from the extra.
        assertEquals(ART, requests("page").get(0).get("url"));
        find(a, "İletişim").performClick();
        assertEquals("https://portal.example/iletisim", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        ((ViewGroup) find(a, "Sonra Oku'ya Ekle").getParent()).getChildAt(1).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a newline, then the article url.
        assertEquals("Kale açıldı\n" + ART, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailSaveToggleIsReadBackBySonraOku() throws Exception {
        on("page", PAGE);
        Activity a = start(DetailActivity.class, new Intent().putExtra("url", ART).putExtra("title", "Kale açıldı").putExtra("category", "Gündem"));
        find(a, "Sonra Oku'ya Ekle").performClick();
        // Saving stores the title, url and category from the extras, and the button label switches
        // to the remove wording.
        assertEquals("Kale açıldı", AppPrefs.savedNews(a).get(0).title);
        assertEquals(ART, AppPrefs.savedNews(a).get(0).url);
        assertEquals("Gündem", AppPrefs.savedNews(a).get(0).category);
        find(a, "Sonra Oku'dan Çıkar").performClick();
        assertTrue(AppPrefs.savedNews(a).isEmpty());
        assertNotNull(find(a, "Sonra Oku'ya Ekle"));
    }

    @Test
    public void fallbacksShowNotesInsteadOfCrashing() throws Exception {
        // Without a url the detail screen shows a not-found note. The count on the last line
        // proves it sends no page request.
        Activity none = start(DetailActivity.class, new Intent().putExtra("title", "Adressiz"));
        assertTrue(texts(none).contains("İçerik bulunamadı"));
        // Both endpoints fail with status 500 and an empty body.
        onReply("page", r -> new Reply(500, new byte[0]));
        onReply("news", r -> new Reply(500, new byte[0]));
        // An empty video list must show the no-live-video note, not an error.
        on("videos", "[]");
        Activity failed = start(DetailActivity.class, new Intent().putExtra("url", ART).putExtra("title", "Kale"));
        Activity page = start(PageActivity.class, new Intent().putExtra("url", "https://portal.example/kunye"));
        Activity author = start(AuthorActivity.class, new Intent().putExtra("name", "Ayşe").putExtra("url", "https://news-app.example/yazar/ayse"));
        Activity videos = start(LiveVideoActivity.class, new Intent());
        waitFor(() -> texts(failed).contains("İçerik alınamadı") && texts(page).contains("İçerik alınamadı")
                && texts(author).contains("Yazılar alınamadı") && texts(videos).contains("Şu an yayında video yok"));
        // Two page requests, one from the failed detail and one from the page screen, so the
        // url-less detail sent none.
        assertEquals(2, requests("page").size());
    }

    @Test
    public void pageShowsTitleCardsAndButtonOpensLink() throws Exception {
        on("page", PAGE);
        Activity a = start(PageActivity.class, new Intent().putExtra("url", "https://portal.example/kunye").putExtra("title", "Künye"));
        waitFor(() -> texts(a).contains("Gövde metni"));
        // The page screen shows the upper-cased title, a fixed brand line, the title again, then
        // each block's text in order.
        assertTrue(texts(a).contains("KÜNYE|GB SON KALE|Künye|Yayın Kurulu|Gövde metni|İletişim|"));
        find(a, "İletişim").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // A block link inside a page opens another PageActivity with the link url.
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/iletisim", next.getStringExtra("url"));
    }

    @Test
    public void authorListsArticlesAndOpensDetail() throws Exception {
        on("news", "[{\"title\":\"Yazı bir\",\"url\":\"https://news-app.example/yazi/1\",\"category\":\"Köşe\",\"summary\":\"S1\"}]");
        Activity a = start(AuthorActivity.class, new Intent().putExtra("name", "Ayşe Yıldırım").putExtra("url", "https://news-app.example/yazar/ayse")
                .putExtra("subtitle", "Son yazısı"));
        ListView list = first(a, ListView.class);
        // One article makes a count of 2, so the list holds one extra row before the articles.
        // That is why position 1 is the article clicked below.
        waitFor(() -> list.getCount() == 2);
        assertTrue(texts(a).contains("AYŞE YILDIRIM|Son yazısı|"));
        // Articles are requested with the author's url as the author parameter.
        assertEquals("https://news-app.example/yazar/ayse", requests("news").get(0).get("author"));
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://news-app.example/yazi/1", next.getStringExtra("url"));
        // The summary is passed on to the detail screen along with the url.
        assertEquals("S1", next.getStringExtra("summary"));
    }

    @Test
    public void liveVideoOpensVideoElsePage() throws Exception {
        on("videos", "[{\"title\":\"Maç özeti\",\"video_url\":\"https://news-app.example/v.mp4\",\"page_url\":\"https://portal.example/video/mac\"},"
                + "{\"title\":\"Meclis\",\"page_url\":\"https://portal.example/video/meclis\"}]");
        Activity a = start(LiveVideoActivity.class, new Intent());
        waitFor(() -> texts(a).contains("Meclis"));
        ((View) find(a, "Maç özeti").getParent()).performClick();
        // An item with a video_url opens that url directly. The item with only a page_url opens
        // its page with ACTION_VIEW.
        assertEquals("https://news-app.example/v.mp4", shadowOf(a).getNextStartedActivity().getDataString());
        ((View) find(a, "Meclis").getParent()).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://portal.example/video/meclis", next.getDataString());
    }

    static Activity start(Class<? extends Activity> c, Intent i) {
        // Setting the class name on the intent gives it a component in the app's package before
        // Robolectric builds the activity.
        return Robolectric.buildActivity(c, i.setClassName("com.sysalin.gbsonkale", c.getName())).setup().get();
    }
}
