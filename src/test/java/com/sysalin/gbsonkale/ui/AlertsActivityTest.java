/*
 * Tests AlertsActivity in two modes. Logged out, device alerts from app_alerts are read and
 * deleted only on the phone. Logged in, member notifications change through member_notifications
 * requests, and the list follows the server's unread_count. After a click, settle drains the main
 * looper, waits on the activity's executor and drains again, so assertions run without polling.
 * The field a always points at the most recently started activity, and every helper acts on it.
 * unread checks the header text and the badge notification together, so both must agree after each
 * step.
 */
package com.sysalin.gbsonkale.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class AlertsActivityTest extends Fixture {
    private final Application c = RuntimeEnvironment.getApplication();
    private AlertsActivity a;

    @Test
    public void deviceAlertsAreReadAndDeletedOnThePhone() throws Exception {
        // Notification permission is granted first, because unread reads the posted badge.
        grantNotifications();
        on("app_alerts", "[{\"id\":1,\"title\":\"A1\",\"message\":\"m\"},{\"id\":2,\"title\":\"A2\",\"message\":\"m\"},{\"id\":3,\"title\":\"A3\",\"message\":\"m\"}]");
        start();
        // Three alerts give three unread.
        unread(3);
        assertTrue(texts().contains("Hesaba özel bildirimleri görmek için giriş yapın."));
        click("Üye Girişi / Hesabım");
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ((View) find(a, "A1").getParent()).performClick();
        unread(2);
        click("Sil"); // first card: A3, the newest
        // With A3 deleted, only A2 is unread. The next step removes the read A1.
        unread(1);
        confirm("Okunanları Sil");
        // The bars make each check match a whole field, so A1 and A3 are both gone while A2
        // remains.
        assertFalse(texts().contains("|A1|") || texts().contains("|A3|"));
        click("Tümünü okundu yap");
        unread(0);
        confirm("Tümünü Sil");
        assertTrue(texts().contains("Henüz cihaz bildirimi yok."));
        // Logged out, no server request is made for any of these edits.
        assertTrue(requests("member_notifications").isEmpty());
        start(); // the server lists them again; deleted ones stay deleted
        assertTrue(texts().contains("Henüz cihaz bildirimi yok."));
    }

    @Test
    public void memberNotificationsChangeOnTheServerFirst() throws Exception {
        grantNotifications();
        AppPrefs.saveSession(c, new AuthRepository.Session("tok", 1, "Ali", "a@b.c"));
        on("app_alerts", "[]");
        // The server reports three unread among four items, because the Takip item already has
        // is_read set.
        on("member_notifications&action=list", "{\"ok\":true,\"unread_count\":3,\"notifications\":[{\"id\":10,\"title\":\"Yorum\"},"
                + "{\"id\":11,\"title\":\"Takip\",\"is_read\":1},{\"id\":12,\"title\":\"Forum\"},{\"id\":13,\"title\":\"Premium\"}]}");
        // The count returned decides the badge. Marking id 10 or deleting read items answers 2,
        // and anything else answers 0. For example, mark_read with id 10 gives 2 and mark_read
        // with id 0 gives 0.
        on("member_notifications", r -> "{\"ok\":true,\"unread_count\":" + ("10".equals(r.get("id")) || "delete_read".equals(r.get("action")) ? 2 : 0) + "}");
        start();
        unread(3);
        ((View) find(a, "Yorum").getParent()).performClick();
        // The card is clicked directly rather than through click, so settle is run by hand.
        settle();
        assertEquals("tok", last("mark_read").get("token"));
        assertEquals("10", last("mark_read").get("id"));
        unread(2);
        confirm("Okunanları Sil");
        assertEquals(1, requests("member_notifications&action=delete_read").size());
        // Yorum, read a moment ago, and Takip, read on the server, both go with delete_read.
        assertFalse(texts().contains("|Yorum|") || texts().contains("|Takip|"));
        click("Tümünü okundu yap");
        // Marking everything read is sent as mark_read with id 0.
        assertEquals("0", last("mark_read").get("id"));
        unread(0);
        on("member_notifications&action=delete", "{\"ok\":false,\"message\":\"Silinemedi\"}");
        // After the two read items are deleted, the first card's Sil targets Premium, the newest
        // left. The dialog is already open, so confirm only presses its positive button.
        click("Sil");
        confirm(null);
        assertEquals("Silinemedi", ShadowToast.getTextOfLatestToast());
        // A refused delete keeps the card and shows the server's message.
        assertTrue(texts().contains("Premium|"));
        on("member_notifications&action=delete", "{\"ok\":true,\"unread_count\":0}");
        click("Sil");
        confirm(null);
        // The retried delete sends id 13 and removes the card.
        assertEquals("13", last("delete").get("id"));
        assertFalse(texts().contains("Premium|"));
        confirm("Tümünü Sil");
        assertEquals(1, requests("member_notifications&action=delete_all").size());
        assertTrue(texts().contains("Hesabınıza ait bildirim yok."));
    }

    private void start() throws Exception {
        a = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        settle();
    }

    /** Runs the UI's queue (dialog buttons post their clicks), lets the worker finish, then runs what it posted. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ((ExecutorService) ReflectionHelpers.getField(a, "executor")).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The header and the badge summary show the same unread count. */
    private void unread(int n) {
        assertTrue(texts(), texts().contains("|" + n + " okunmamış bildirim|"));
        // When no badge notification is posted under this id, that counts as zero unread.
        Notification badge = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(76359);
        assertEquals(n, badge == null ? 0 : badge.number);
    }

    private void click(String text) throws Exception {
        find(a, text).performClick();
        settle();
    }

    private void confirm(String button) throws Exception {
        if (button != null) find(a, button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Req last(String action) {
        List<Req> r = requests("member_notifications&action=" + action);
        return r.get(r.size() - 1);
    }

    /**
     * The leading bar lets a match on a bar-wrapped text also hit the first field.
     */
    private String texts() { return "|" + texts(a); }
}
