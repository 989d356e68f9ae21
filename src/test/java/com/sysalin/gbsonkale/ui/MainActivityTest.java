package com.sysalin.gbsonkale.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.util.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Fixture {
    static final String ME_OK = "{\"ok\":true,\"member\":{\"id\":1}}";

    static String item(String t, String u, String d) { return "{\"title\":\"" + t + "\",\"url\":\"https://news-app.example/" + u + "\",\"published_at\":\"" + d + "\"}"; }
    static String arr(String... xs) { return "[" + String.join(",", xs) + "]"; }
    static void site() { on("categories", arr("{\"name\":\"Gündem\",\"slug\":\"gundem\"}", "{\"name\":\"Köşe Yazıları\",\"slug\":\"kose-yazilari\"}")); on("modules", "[]"); on("news", "[]"); }

    /** Starts MainActivity with these string extras; returns once the categories are in and the first screen is open. */
    static MainActivity start(String... extras) throws Exception {
        Intent i = new Intent(ctx(), MainActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return start(i);
    }
    static MainActivity start(Intent i) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get(); waitFor(() -> find(a, "Gündem") != null); return a;
    }

    static void click(View v) { while (!v.isClickable()) v = (View) v.getParent(); v.performClick(); }
    static void click(Activity a, String text) throws Exception { waitFor(() -> find(a, text) != null); click(find(a, text)); }
    static int rows(Activity a) { ListView l = first(a, ListView.class); return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount(); }
    static NewsItem row(Activity a, int p) { return (NewsItem) first(a, ListView.class).getAdapter().getItem(p); }
    static void tapRow(Activity a, int p) { first(a, ListView.class).performItemClick(null, p, p); }
    static Intent opened(Activity a, Class<?> c) { Intent i = shadowOf(a).getNextStartedActivity(); assertEquals(c.getName(), i.getComponent().getClassName()); return i; }
    static void toast(String text) throws Exception { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void homeShowsHeadlinesAndNewestFirst() throws Exception {
        site();
        on("news", r -> r.get("headlines").equals("1") ? arr(item("Manşet bir", "h1", "")) : arr(item("Eski", "n1", "2026-01-01 10:00:00"), item("Yeni", "n2", "2026-02-01 09:00:00")));
        MainActivity a = start();
        waitFor(() -> rows(a) == 2);
        assertEquals(View.VISIBLE, find(a, "Manşet bir").getVisibility());
        assertEquals("Yeni", row(a, 0).title);
        tapRow(a, 0);
        Intent d = opened(a, DetailActivity.class);
        assertEquals(asList("https://news-app.example/n2", "Yeni"), asList(d.getStringExtra("url"), d.getStringExtra("title")));
    }

    @Test public void homeMergesSelectedCategoriesAndFailures() throws Exception {
        site();
        AppPrefs.saveSelected(ctx(), new HashSet<>(asList("gundem", "spor")));
        on("news", r -> { String c = r.get("category"); return c.isEmpty() ? "{\"ok\":false,\"message\":\"Bakımda\"}"
                : arr(item("Ortak", "ortak", "2026-01-02 00:00:00"), item("Tek " + c, c, c.equals("spor") ? "2026-01-03 00:00:00" : "2026-01-01 00:00:00")); });
        MainActivity a = start();
        waitFor(() -> rows(a) == 3);
        assertEquals(asList("Tek spor", "Ortak", "Tek gundem"), asList(row(a, 0).title, row(a, 1).title, row(a, 2).title));
        assertEquals(View.GONE, find(a, "MANŞETLER").getVisibility());
        AppPrefs.saveSelected(ctx(), new HashSet<>()); start(); toast("Haberler alınamadı: Bakımda");
    }

    @Test public void searchTab() throws Exception {
        site();
        on("news", r -> r.get("q").equals("çay & şeker") ? arr(item("Çay haberi", "cay", "")) : "[]");
        MainActivity a = start();
        for (String t : asList("Haber Ara", "Ara")) click(a, t);
        toast("Arama kelimesi girin");
        assertTrue(requests("news").stream().noneMatch(r -> r.params.containsKey("q")));
        EditText q = first(a, EditText.class);
        q.setText("çay & şeker"); click(a, "Ara"); waitFor(() -> rows(a) == 1);
        q.setText("yok"); click(a, "Ara"); toast("Sonuç bulunamadı");
    }

    @Test public void columnsTabAndDrawerRow() throws Exception {
        site();
        on("news", r -> r.get("columns").equals("1") ? arr(item("Köşe bir", "k1", "")) : "[]");
        MainActivity a = start();
        List<View> entries = all(a, "Köşe Yazıları");
        click(entries.get(0));
        waitFor(() -> rows(a) == 1 && find(a, "KÖŞE YAZILARI") != null);
        on("news", "[]"); click(entries.get(1)); toast("Köşe yazarlarının yayımlanmış yazısı bulunamadı");
        onReply("news", r -> new Reply(500, "x".getBytes())); click(entries.get(0)); toast("Köşe yazıları alınamadı");
    }

    @Test public void savedTab() throws Exception {
        site();
        AppPrefs.toggleSaved(ctx(), new NewsItem("Kayıtlı haber", "Özet", "Spor", "", "https://news-app.example/kayitli"));
        // The home fetch answers only after the user has moved on to the saved list.
        CountDownLatch slow = new CountDownLatch(1);
        on("news", r -> { try { slow.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} return arr(item("Geç gelen", "gec", "")); });
        MainActivity a = start();
        click(a, "Sonra Oku");
        waitFor(() -> rows(a) == 1);
        slow.countDown();
        waitFor(() -> ((View) ReflectionHelpers.getField(a, "progress")).getVisibility() == View.GONE);
        tapRow(a, 0);
        assertEquals("https://news-app.example/kayitli", opened(a, DetailActivity.class).getStringExtra("url"));
    }

    @Test public void drawerCategoriesModulesAndPages() throws Exception {
        site();
        on("modules", "[{\"key\":\"authors\",\"url\":\"\"},{\"key\":\"live\",\"url\":\"\"},{\"key\":\"e-gazete\",\"url\":\"https://portal.example/e-gazete\"}]");
        on("authors", "[{\"name\":\"Ayşe\",\"title\":\"Yazı\",\"url\":\"https://news-app.example/yazar/ayse\"}]");
        MainActivity a = start();
        click(a, "Menü");
        assertEquals(2, all(a, "Köşe Yazıları").size());
        click(a, "Gündem");
        waitFor(() -> find(a, "GÜNDEM") != null && requests("news").stream().anyMatch(r -> r.get("category").equals("gundem")));
        for (String t : asList("Yazarlar", "AYŞE")) click(a, t);
        assertEquals("https://news-app.example/yazar/ayse", opened(a, AuthorActivity.class).getStringExtra("url"));
        click(a, "Canlı Yayın"); opened(a, LiveVideoActivity.class);
        click(a, "e-gazete");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/e-gazete", out.getAction() + " " + out.getDataString());
        click(a, "Künye");
        assertEquals("https://portal.example/kunye", opened(a, PageActivity.class).getStringExtra("url"));
        on("modules", "[]"); MainActivity b = start();
        assertTrue(all(b, "Yazarlar").isEmpty() && all(b, "Canlı Yayın").isEmpty() && all(b, "MODÜLLER").get(0).getVisibility() == View.GONE);
    }

    @Test public void settingsAreSavedAndReadBack() throws Exception {
        site();
        on("mobile_app&action=beta_check", "{\"ok\":true,\"beta_update\":{\"available\":false}}");
        MainActivity a = start("screen", "settings");
        assertTrue(((CheckBox) find(a, "Gündem")).isChecked() && ((CheckBox) find(a, "Köşe Yazıları")).isChecked());
        for (String t : asList("Temizle", "Ayarları Kaydet")) click(a, t);
        assertEquals("En az bir haber kategorisi seçin", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPrefs.selectedSlugs(ctx()).isEmpty());
        for (String s : asList("Gündem", "Sohbet bildirimlerini aç", "Beta güncellemeleri al", "Koyu tema", "Ayarları Kaydet")) click(a, s);
        toast("Yeni beta sürüm yok.");
        assertTrue(Set.of("gundem").equals(AppPrefs.selectedSlugs(ctx())) && !AppPrefs.chatNotificationsEnabled(ctx()));
        MainActivity b = start("screen", "settings");
        assertTrue(((RadioButton) find(b, "Koyu tema")).isChecked());
        assertTrue(((CheckBox) find(b, "Beta güncellemeleri al")).isChecked() && !((CheckBox) find(b, "Köşe Yazıları")).isChecked());
        assertEquals(ctx().getColor(R.color.page_dark), ((ColorDrawable) b.getWindow().getDecorView().getBackground()).getColor());
        start(); waitFor(() -> requests("news").stream().anyMatch(r -> r.get("category").equals("gundem")));
    }

    @Test public void unreadBadge() throws Exception {
        site();
        on("member_auth&action=me", ME_OK);
        on("member_notifications&action=count", "{\"ok\":true,\"unread_count\":2}");
        AppPrefs.cacheAlerts(ctx(), asList(new AppAlert(7, "Duyuru", "", "", "normal", "")));
        AppPrefs.saveSession(ctx(), new AuthRepository.Session("tok", 1, "Ali", ""));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView badge = ReflectionHelpers.getField(c.get(), "headerUnreadBadge");
        waitFor(() -> "3".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        on("member_notifications&action=count", "{\"ok\":true,\"unread_count\":120}"); c.pause().resume(); waitFor(() -> "99+".contentEquals(badge.getText()));
        AppPrefs.clearSession(ctx()); AppPrefs.markAllAlertsRead(ctx()); c.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test public void intentExtrasAndBack() throws Exception {
        site();
        MainActivity a = start("screen", "search");
        assertNotNull(find(a, "HABER ARA"));
        a.onBackPressed(); assertNotNull(find(a, "GB SON KALE"));
        click(a, "Menü"); a.onBackPressed(); assertFalse(a.isFinishing());
        a.onBackPressed(); assertTrue(a.isFinishing());
        opened(start("screen", "chat"), ChatActivity.class);
        assertEquals("https://portal.example/duyuru", opened(start("fcm_target_url", "https://portal.example/duyuru", "screen", "chat"), PageActivity.class).getStringExtra("url"));
        AppPrefs.setBetaUpdatesEnabled(ctx(), true);
        on("mobile_app&action=beta_check", "{\"ok\":true,\"beta_update\":{\"available\":false}}");
        start(new Intent(ctx(), MainActivity.class).putExtra("check_beta_update", true));
        toast("Yeni beta sürüm yok.");
    }

    @Test public void startupWork() throws Exception {
        site();
        on("mobile_app&action=register", "{\"ok\":true,\"device_token\":\"dev-1\"}");
        on("member_auth&action=me", ME_OK);
        AppPrefs.setBetaUpdatesEnabled(ctx(), true);
        AppPrefs.saveSession(ctx(), new AuthRepository.Session("tok", 1, "Ali", ""));
        MainActivity a = start();
        waitFor(() -> "dev-1".equals(AppPrefs.deviceToken(ctx())) && !requests("member_auth&action=me").isEmpty());
        assertEquals("tok", requests("member_auth&action=me").get(0).get("token"));
        Set<Integer> jobs = new HashSet<>();
        for (JobInfo j : ctx().getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(j.getId());
        assertTrue(jobs.toString(), jobs.containsAll(asList(76351, 76391, 76411, 76371)));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A network failure keeps the member signed in; only a refusal signs out.
        onReply("member_auth&action=me", r -> { throw new IllegalStateException("bağlantı koptu"); });
        ExecutorService work = ReflectionHelpers.getField(start(), "executor");
        work.shutdown(); assertTrue(work.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(AppPrefs.isLoggedIn(ctx()));
        on("member_auth&action=me", "{\"ok\":false,\"message\":\"Oturum geçersiz\"}"); start(); waitFor(() -> !AppPrefs.isLoggedIn(ctx()));
    }

    @Test public void newsRepositoryDropsItemsWithoutUrlOrTitleAndDefaultsFields() throws Exception {
        on("news", "[{\"title\":\" Kısmi \",\"url\":\"https://news-app.example/k\"},{\"title\":\"Adressiz\"},{\"url\":\"https://news-app.example/b\"},{\"title\":null,\"url\":\"u\"}]");
        List<NewsItem> l = NewsRepository.fetchHome();
        NewsItem n = l.get(0);
        assertEquals(asList(1, "Kısmi", "", "", "", "", false), asList(l.size(), n.title, n.category, n.imageUrl, n.fallbackImageUrl, n.publishedAt, n.breaking));
    }

    @Test public void nativeRouterSiteHostsInAppOthersInBrowser() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        NativeRouter.open(a, " ", "x");
        assertNull(shadowOf(a).getNextStartedActivity());
        NativeRouter.open(a, "https://WWW.Portal.example/kunye", "Künye");
        Intent i = opened(a, PageActivity.class);
        assertEquals(asList("https://WWW.Portal.example/kunye", "Künye"), asList(i.getStringExtra("url"), i.getStringExtra("title")));
        NativeRouter.open(a, "https://example.org/x", "t");
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://example.org/x"), asList(v.getAction(), v.getDataString()));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        NativeRouter.external(a, "https://example.org/y");
        assertEquals("Bağlantıyı açacak uygulama bulunamadı", ShadowToast.getTextOfLatestToast());
    }

    @Test public void themeModeElseSystemNight() {
        Context c = ctx();
        assertFalse(ThemeHelper.isDark(c));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(ThemeHelper.isDark(c));
        AppPrefs.setThemeMode(c, "light");
        assertEquals(c.getColor(R.color.page_light), ThemeHelper.bg(c));
        RuntimeEnvironment.setQualifiers("+notnight");
        AppPrefs.setThemeMode(c, "dark");
        assertTrue(ThemeHelper.isDark(c));
    }
}
