/*
 * Robolectric tests of the background jobs and the push service. Each test routes JSON replies on
 * the Fixture server, starts a JobService through run, which calls onStartJob and drives the main
 * looper until the job reports it finished, then checks the notifications posted to the shadow
 * NotificationManager, the intents their taps would send, the values kept in AppPrefs and the
 * requests the server recorded. The tests expect the reschedule flag set after a failed step and
 * clear when every step succeeds.
 */
package com.sysalin.gbsonkale.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.ui.AlertsActivity;
import com.sysalin.gbsonkale.ui.DetailActivity;
import com.sysalin.gbsonkale.ui.MainActivity;
import com.sysalin.gbsonkale.ui.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Fixture {
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * U is the host the fixture news urls use, one of NativeRouter's site hosts; OK_DEVICE is a
     * successful register reply carrying device token "dt".
     */
    private static final String U = "https://news-app.example/", OK_DEVICE = "{\"ok\":true,\"device_token\":\"dt\"}";

    @Test
    public void newsJobStoresFirstRunThenNotifiesNewItems() throws Exception {
        grantNotifications();
        AppPrefs.saveSession(c, new AuthRepository.Session("tok", 1, "Ali", "a@b.c"));
        AppPrefs.saveSelected(c, Collections.singleton("gundem"));
        on("mobile_app&action=register", OK_DEVICE);
        // The first list call, with after_id 0, returns only an already read notice; later calls
        // return unread notice 6 and read notice 7, and only notice 6 is expected to be posted.
        on("member_notifications&action=list", r -> r.get("after_id").equals("0")
                ? "{\"ok\":true,\"unread_count\":0,\"notifications\":[{\"id\":5,\"title\":\"Eski\",\"is_read\":1}]}"
                : "{\"ok\":true,\"unread_count\":1,\"notifications\":[{\"id\":6,\"title\":\"Yeni yorum\"},{\"id\":7,\"title\":\"Okundu\",\"is_read\":1}]}");
        // Only a call with after_id 0 gets alert 3; any later call gets an empty list.
        on("app_alerts", r -> r.get("after_id").equals("0") ? "[{\"id\":3,\"title\":\"Duyuru\",\"message\":\"Bakım\"}]" : "[]");
        on("news", news(1));
        assertFalse(run(NewsJobService.class).getIsRescheduleNeeded());
        // first run: only the alert; news and member notices are just bookmarked
        assertEquals(List.of("Duyuru"), titles("admin_alerts"));
        opens(AlertsActivity.class, intent(posted("admin_alerts").get(0)));
        assertTrue(titles("new_news").isEmpty() && titles("member_notifications").isEmpty());
        // The stored bookmark for the selected category is the newest url of the first run, U + 1.
        assertEquals(U + 1, AppPrefs.lastSeen(c, "gundem"));
        assertEquals(1, badge().number);

        // The second run sees items 6 down to 1, so 2 through 6 are newer than the bookmark.
        on("news", news(6));
        run(NewsJobService.class);
        TreeSet<String> urls = new TreeSet<>();
        for (Notification n : posted("new_news")) {
            Intent i = opens(DetailActivity.class, intent(n));
            // news() gives url U + i the title "Haber i", so swapping U for "Haber " in each url
            // must give that notification's title.
            assertEquals(i.getStringExtra("url").replace(U, "Haber "), i.getStringExtra("title"));
            urls.add(i.getStringExtra("url"));
        }
        // Exactly items 4, 5 and 6 are expected among the five newer items; the TreeSet sorts them
        // so posting order doesn't matter.
        assertEquals("[" + U + "4, " + U + "5, " + U + "6]", urls.toString());
        assertEquals(U + 6, AppPrefs.lastSeen(c, "gundem"));
        assertEquals(List.of("Yeni yorum"), titles("member_notifications"));
        opens(AlertsActivity.class, intent(posted("member_notifications").get(0)));
        assertEquals(2, badge().number);
        // Tapping the badge notification also opens AlertsActivity.
        opens(AlertsActivity.class, intent(badge()));
        // The system destroys the service after its job; its worker thread ends with it.
        ServiceController<NewsJobService> service = Robolectric.buildService(NewsJobService.class).create();
        // The private executor field is read before destroy so the test can check it was shut down
        // afterwards.
        ExecutorService worker = ReflectionHelpers.getField(service.get(), "executor");
        service.destroy();
        assertTrue(worker.isShutdown());
    }

    @Test
    public void failedStepDoesNotStopOthersAndUnshownAlertIsFetchedAgain() throws Exception {
        AppPrefs.saveSession(c, new AuthRepository.Session("tok", 1, "Ali", "a@b.c"));
        AppPrefs.saveSelected(c, Collections.singleton("gundem"));
        on("app_alerts", "[{\"id\":3,\"title\":\"Duyuru\",\"message\":\"Bakım\"}]");
        on("news", news(1));
        // member_notifications and mobile_app are not routed (404), and notifications are not allowed
        assertTrue(run(NewsJobService.class).getIsRescheduleNeeded());
        // A 404 from register leads to exactly one register request in this run.
        assertEquals(1, requests("mobile_app").size());
        // The news step still stores its bookmark although other steps failed.
        assertEquals(U + 1, AppPrefs.lastSeen(c, "gundem"));
        // The alert could not be shown, so its id is not stored and the next run asks for it
        // again.
        assertEquals(0, AppPrefs.lastAppAlertId(c));
        grantNotifications();
        run(NewsJobService.class);
        // The second app_alerts request again carries after_id 0, which is what brings alert 3
        // back.
        assertEquals("0", requests("app_alerts").get(1).get("after_id"));
        assertEquals(List.of("Duyuru"), titles("admin_alerts"));
        assertEquals(3, AppPrefs.lastAppAlertId(c));
    }

    @Test
    public void deviceSyncJobStoresTokenRetryingARejectedOneOnce() throws Exception {
        String rejected = "{\"ok\":false,\"message\":\"Cihaz doğrulaması başarısız\"}";
        AppPrefs.setDeviceToken(c, "old");
        // The route accepts only a request with an empty device_token and rejects any other.
        on("mobile_app&action=register", r -> r.get("device_token").isEmpty() ? OK_DEVICE : rejected);
        assertFalse(run(DeviceSyncJobService.class).getIsRescheduleNeeded());
        List<Req> reqs = requests("mobile_app");
        // One request with the stored token "old", which is rejected, then one retry with an empty
        // token.
        assertEquals(2, reqs.size());
        assertEquals("old", reqs.get(0).get("device_token"));
        assertEquals("", reqs.get(1).get("device_token"));
        assertEquals("dt", AppPrefs.deviceToken(c));
        // The retry sends the app's installation id.
        assertEquals(AppPrefs.installationId(c), reqs.get(1).get("install_id"));
        on("mobile_app&action=register", rejected);
        assertTrue(run(DeviceSyncJobService.class).getIsRescheduleNeeded());
        // With every register rejected, this run adds just two more requests, the first try and
        // its one retry, for four in total.
        assertEquals(4, requests("mobile_app").size());
    }

    @Test
    public void betaJobNotifiesOnlyWhenEnabled() throws Exception {
        grantNotifications();
        on("mobile_app&action=beta_check", "{\"ok\":true,\"beta_update\":{\"available\":true,\"version_code\":200,\"version_name\":\"2.0\",\"title\":\"Beta 2.0\"}}");
        assertFalse(run(BetaUpdateJobService.class).getIsRescheduleNeeded());
        // With beta updates off, no request is made and nothing is posted under the beta
        // notification id.
        assertTrue(requests("mobile_app").isEmpty());
        assertNull(shadowOf(nm()).getNotification(76411));
        AppPrefs.setBetaUpdatesEnabled(c, true);
        run(BetaUpdateJobService.class);
        // The check sends version_code "136".
        assertEquals("136", requests("mobile_app").get(0).get("version_code"));
        Notification n = shadowOf(nm()).getNotification(76411);
        assertEquals("Beta 2.0", n.extras.getString(Notification.EXTRA_TITLE));
        opens(MainActivity.class, intent(n));
        // The tap intent carries check_beta_update set to true.
        assertTrue(intent(n).getBooleanExtra("check_beta_update", false));
    }

    @Test
    public void pushStoresTokenPostsAndCachesAlert() throws Exception {
        grantNotifications();
        on("mobile_app&action=register", OK_DEVICE);
        on("app_alerts", "[]");
        GbFirebaseMessagingService s = Robolectric.setupService(GbFirebaseMessagingService.class);
        s.onNewToken("fcm1");
        // onNewToken registers off the main thread, so the test polls until the request arrives.
        waitFor(() -> !requests("mobile_app").isEmpty());
        assertEquals("fcm1", requests("mobile_app").get(0).get("fcm_token"));
        // Each message's record_id becomes its notification id: 42 for the device message, 43 for
        // the account one.
        s.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("kind", "device").addData("record_id", "42")
                .addData("title", "Sunucu").addData("body", "Bakım var").addData("target_url", "https://portal.example/duyuru").build());
        s.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("kind", "account").addData("record_id", "43").build());
        Intent withUrl = intent(shadowOf(nm()).getNotification(42));
        Intent plain = intent(shadowOf(nm()).getNotification(43));
        // Of the two messages, exactly one is kept in the cached alerts.
        assertEquals(1, AppPrefs.cachedAlerts(c).size());

        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        // AlertsActivity must show the cached device message's body.
        waitFor(() -> find(alerts, "Bakım var") != null);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, withUrl).setup().get();
        // A target_url on portal.example, a site host, opens PageActivity inside the app.
        assertEquals("https://portal.example/duyuru", opens(PageActivity.class, next(m)).getStringExtra("url"));
        MainActivity m2 = Robolectric.buildActivity(MainActivity.class, plain).setup().get();
        // Without a target_url, the tap opens AlertsActivity.
        opens(AlertsActivity.class, next(m2));
        find(m2, "Bildirimler").performClick();
        opens(AlertsActivity.class, next(m2));
        // Receiving a token leaves a DeviceSyncJobService job pending under id 76391.
        assertEquals(DeviceSyncJobService.class.getName(), c.getSystemService(JobScheduler.class).getPendingJob(76391).getService().getClassName());
    }

    private static String news(int n) {
        StringBuilder sb = new StringBuilder("[");
        // Builds the items newest first, e.g. news(2) gives [{"title":"Haber
        // 2","url":U+"2"},{"title":"Haber 1","url":U+"1"}]; only entries after the first get a
        // leading comma.
        for (int i = n; i >= 1; i--) sb.append(i < n ? "," : "").append("{\"title\":\"Haber ").append(i).append("\",\"url\":\"").append(U).append(i).append("\"}");
        return sb.append("]").toString();
    }

    private ShadowJobService run(Class<? extends JobService> type) throws InterruptedException {
        JobService s = Robolectric.buildService(type).create().get();
        // The job is started with null parameters; waitFor drives the looper until the shadow
        // records jobFinished, whose reschedule flag the caller then reads.
        s.onStartJob(null);
        ShadowJobService sh = shadowOf(s);
        waitFor(sh::getIsJobFinished);
        return sh;
    }

    private NotificationManager nm() { return c.getSystemService(NotificationManager.class); }

    private Notification badge() { return shadowOf(nm()).getNotification(76359); }

    private List<Notification> posted(String channel) {
        // Group summaries are left out so that lists and counts hold only the item notifications.
        return shadowOf(nm()).getAllNotifications().stream().filter(n -> channel.equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).collect(Collectors.toList());
    }

    private List<String> titles(String channel) { return posted(channel).stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList()); }

    private static Intent opens(Class<?> k, Intent i) {
        assertEquals(k.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The intent the notification's tap PendingIntent would send.
     */
    private static Intent intent(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

    private static Intent next(Activity a) throws InterruptedException {
        // Polls rather than reading once, so an activity start that happens only after queued
        // main-looper work is still seen.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }
}
