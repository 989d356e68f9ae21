/*
 * Tests ChatActivity and ChatNotificationJobService against stubbed chat_* endpoints. Replies are
 * written with single quotes, which j turns into JSON. boot builds a bootstrap that lists three
 * rooms, names room 2 as the default, locks VIP and carries the can_moderate flag. JOIN returns
 * two messages and one participant. joined signs in, stubs both replies and waits for the first
 * message. ActivityController drives pause, stop, restart and resume, so the tests can check what
 * happens when the screen goes to the back or returns. idle moves the main looper's clock forward
 * so that delayed polls fire.
 */
package com.sysalin.gbsonkale.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.notify.ChatNotificationJobService;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends Fixture {
    static String j(String s) { return s.replace('\'', '"'); }
    /**
     * The default room is 2, and room 3 is locked, which the lock tests depend on. mod sets
     * whether the actor may moderate.
     */
    static String boot(boolean mod) { return j("{'ok':true,'enabled':true,'poll_ms':2000,'default_room_id':2,'actor':{'can_moderate':" + mod + "},'rooms':[{'id':1,'name':'Genel'},{'id':2,'name':'Spor'},{'id':3,'name':'VIP','locked':true}]}"); }
    /**
     * One participant whose only allowed action is mute. It is reused in the join reply and in the
     * moderation refresh reply.
     */
    static final String PEOPLE = "'participants':[{'key':'p1','name':'Veli','role_label':'Moderatör','allowed_actions':['mute']}]";
    /**
     * Message 5 allows delete and mute for a moderator. Message 6 is marked mine, and its id 6 is
     * the highest, which later polls send as after_id.
     */
    static final String JOIN = j("{'ok':true,'messages':[{'id':5,'name':'Veli','role_label':'Moderatör','message':'Merhaba','created_at':'10:00','allowed_actions':['delete','mute']},"
            + "{'id':6,'name':'Ali','message':'Selam','created_at':'10:01','mine':true}]," + PEOPLE + "}");
    static void login() { AppPrefs.saveSession(ctx(), new AuthRepository.Session("tok", 1, "Ali", "a@b.c")); }
    /**
     * Passing null builds the activity with no extras, so the bootstrap's default room applies.
     */
    static ActivityController<ChatActivity> start(Intent i) { return Robolectric.buildActivity(ChatActivity.class, i).setup(); }
    static ChatActivity joined(boolean mod) throws Exception {
        login(); on("chat_bootstrap", boot(mod)); on("chat_join", JOIN);
        ChatActivity a = start(null).get(); waitFor(() -> has(a, "Merhaba")); return a;
    }
    static boolean has(ChatActivity a, String s) { return texts(a).contains(s); }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Advancing the looper's clock runs anything posted with a delay up to that time, which is how
     * poll intervals are passed without waiting in real time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void loggedOutShowsNoteAndAccountButtonThenChatOnComingBackLoggedIn() throws Exception {
        ActivityController<ChatActivity> c = start(null); ChatActivity a = c.get();
        assertTrue(has(a, "Sohbete katılmak için üyelik gerekir"));
        find(a, "Üye Girişi / Hesabım").performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Even after ten seconds, a logged-out screen never calls bootstrap.
        idle(10000);
        assertTrue(requests("chat_bootstrap").isEmpty());
        // The session and stubs are added while the activity is stopped. The restart and resume
        // must notice the login and start the chat.
        c.pause().stop(); login(); on("chat_bootstrap", boot(false)); on("chat_join", JOIN);
        c.restart().resume();
        waitFor(() -> has(a, "Merhaba"));
        assertFalse(has(a, "Sohbete katılmak için üyelik gerekir") || has(a, "Üye Girişi / Hesabım"));
    }

    @Test
    public void bootstrapShowsBlockMessageOrOpensExtraThenDefaultRoom() throws Exception {
        login(); on("chat_bootstrap", j("{'ok':true,'enabled':true,'blocked':true,'message':'Engellendiniz'}"));
        ChatActivity a = start(null).get();
        waitFor(() -> has(a, "Engellendiniz"));
        // The bootstrap sends the session token, and a blocked reply shows its message.
        assertEquals("tok", requests("chat_bootstrap").get(0).get("token"));
        on("chat_bootstrap", boot(false)); on("chat_join", JOIN);
        // A room_id extra overrides the default room, and a locked room's name gets the lock
        // prefix.
        ChatActivity b = start(new Intent().putExtra("room_id", 1)).get();
        waitFor(() -> requests("chat_join").size() == 1);
        assertEquals("1", requests("chat_join").get(0).get("room_id"));
        assertTrue(has(b, "🔒 VIP"));
        // Without the extra, the join goes to the bootstrap's default room 2.
        start(null);
        waitFor(() -> requests("chat_join").size() == 2);
        assertEquals("2", requests("chat_join").get(1).get("room_id"));
    }

    @Test
    public void joinShowsMessagesOrServerRefusal() throws Exception {
        ChatActivity a = joined(false);
        assertTrue(has(a, "Veli · Moderatör · 10:00|Merhaba"));
        // Each line reads sender, role and time, then the message. An own message is prefixed Siz,
        // and an empty role shows as Üye.
        assertTrue(has(a, "Siz · Ali · Üye · 10:01|Selam"));
        on("chat_join", j("{'ok':false,'message':'Odaya giremezsiniz'}"));
        // Clicking a room sends a new join, and a refusal's message is toasted.
        find(a, "Genel").performClick();
        waitFor(() -> "Odaya giremezsiniz".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pollsWithLastIdOnlyWhileInFront() throws Exception {
        login(); on("chat_bootstrap", boot(false)); on("chat_join", JOIN);
        on("chat_messages", j("{'ok':true,'messages':[{'id':7,'name':'Can','message':'Yeni'}]}"));
        ActivityController<ChatActivity> c = start(null);
        waitFor(() -> has(c.get(), "Merhaba"));
        // poll_ms is 2000, so advancing two seconds triggers one chat_messages poll.
        idle(2000);
        waitFor(() -> has(c.get(), "Yeni"));
        // The poll asks only for messages after the highest id already shown, which is 6 from the
        // join.
        assertEquals("6", requests("chat_messages").get(0).get("after_id"));
        c.pause(); int n = requests("chat_messages").size();
        // Once the activity is paused, twenty seconds of looper time plus a short real sleep for
        // any background work add no new polls.
        idle(20000); Thread.sleep(300);
        assertEquals(n, requests("chat_messages").size());
    }

    @Test
    public void sendClearsBoxAndRefreshesOrShowsRefusal() throws Exception {
        // The send stub refuses one particular text and accepts anything else with a new id.
        on("chat_send", r -> r.get("message").equals("kötü") ? j("{'ok':false,'message':'Susturuldunuz'}") : j("{'ok':true,'id':8}"));
        on("chat_messages", j("{'ok':true,'messages':[{'id':8,'name':'Ali','message':'Nasılsın','mine':true}]}"));
        ChatActivity a = joined(false); EditText in = first(a, EditText.class);
        in.setText("Nasılsın"); find(a, "Gönder").performClick();
        // A successful send empties the box, and the follow-up fetch shows the new message.
        waitFor(() -> in.length() == 0 && has(a, "Nasılsın"));
        assertEquals("2", requests("chat_send").get(0).get("room_id"));
        in.setText("kötü"); find(a, "Gönder").performClick();
        waitFor(() -> "Susturuldunuz".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moderatorActsOnMessagesAndParticipants() throws Exception {
        // After moderation the refresh reply carries only participants, no messages.
        on("chat_moderate", "{\"ok\":true}"); on("chat_messages", j("{'ok':true," + PEOPLE + "}"));
        ChatActivity a = joined(true);
        ((View) find(a, "Merhaba").getParent()).performClick();
        // Item 1 of a moderator's card menu is mute, which opens a form whose first field is the
        // minutes and whose second is the reason.
        shadowOf(dialog()).clickOnItem(1);
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("30"); ((EditText) form.getChildAt(1)).setText("Küfür");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> requests("chat_messages").size() == 1);
        List<Req> m = requests("chat_moderate");
        // The moderation request carries message 5, mute, 30 minutes and the reason. The refresh
        // that follows asks from after_id 0, not from the last shown id.
        assertEquals("5|mute|30|Küfür|0", m.get(0).get("message_id") + "|" + m.get(0).get("moderation_action") + "|" + m.get(0).get("duration_minutes") + "|" + m.get(0).get("reason") + "|" + requests("chat_messages").get(0).get("after_id"));
        find(a, "Katılımcılar").performClick();
        assertEquals("Veli · Moderatör", shadowOf(dialog()).getItems()[0].toString());
        // The first click picks the participant and the second picks its only action. The form is
        // then confirmed with the minutes left empty, which is sent as 0.
        shadowOf(dialog()).clickOnItem(0); shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> requests("chat_messages").size() == 2);
        Req p = requests("chat_moderate").get(1);
        assertEquals("p1|mute|0", p.get("participant_key") + "|" + p.get("moderation_action") + "|" + p.get("duration_minutes"));
    }

    @Test
    public void chatJobStoresFirstThenPostsEightOpeningTheRoom() throws Exception {
        login(); grantNotifications();
        StringBuilder ten = new StringBuilder();
        // Ten messages, ids 101 to 110, all in room 2, built as JSON separated by commas.
        for (int k = 101; k <= 110; k++) ten.append(k > 101 ? "," : "").append("{'id':").append(k).append(",'room_id':2,'name':'Veli','message':'m").append(k).append("'}");
        // The first run sends after_id 0 and gets no messages, only latest_id 100. Later runs get
        // the ten messages with latest_id 110.
        on("chat_notifications", r -> r.get("after_id").equals("0") ? j("{'ok':true,'messages':[],'latest_id':100}") : j("{'ok':true,'latest_id':110,'messages':[" + ten + "]}"));
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        // On the first run the job only stores latest id 100 and posts nothing. On the second it
        // stores 110 and posts 8 notifications for the 10 messages.
        for (int run = 0; run < 2; run++) {
            ChatNotificationJobService s = Robolectric.buildService(ChatNotificationJobService.class).create().get();
            // The job is started with null parameters, and the test waits for the shadow to report
            // it finished.
            s.onStartJob(null);
            waitFor(() -> shadowOf(s).getIsJobFinished());
            assertEquals(run == 0 ? 100 : 110, AppPrefs.lastChatMessageId(ctx()));
            assertEquals(run == 0 ? 0 : 8, shadowOf(nm).getAllNotifications().size());
        }
        // The second run asks from the id the first run stored.
        assertEquals("100", requests("chat_notifications").get(1).get("after_id"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The intent saved inside the first notification's PendingIntent is used to launch the
        // chat, which must join that message's room 2.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        on("chat_bootstrap", boot(false)); on("chat_join", JOIN);
        start(i);
        waitFor(() -> requests("chat_join").size() == 1);
        assertEquals("2", requests("chat_join").get(0).get("room_id"));
    }

    @Test
    public void lockedRoomPromptOnceBlankSendAndNoModerationForMembers() throws Exception {
        ChatActivity a = joined(false);
        // A non-moderator gets no participants button, and message cards have no click listener.
        assertNull(find(a, "Katılımcılar"));
        assertFalse(((View) find(a, "Merhaba").getParent()).hasOnClickListeners());
        // A text of only spaces is refused locally with a toast. The last line confirms no send
        // request was ever made.
        first(a, EditText.class).setText("   "); find(a, "Gönder").performClick();
        assertEquals("Boş mesaj gönderilemez.", ShadowToast.getTextOfLatestToast());
        find(a, "🔒 VIP").performClick();
        // Cancelling the password prompt sends nothing, so the next tap prompts again.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        find(a, "🔒 VIP").performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("gizli");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> requests("chat_join").size() == 2);
        Req r = requests("chat_join").get(1);
        // The typed password is sent both as password and as access_code for room 3.
        assertEquals("3|gizli|gizli", r.get("room_id") + "|" + r.get("password") + "|" + r.get("access_code"));
        // After a successful join the lock prefix disappears from the room name.
        waitFor(() -> find(a, "🔒 VIP") == null);
        find(a, "Genel").performClick(); find(a, "VIP").performClick();
        waitFor(() -> requests("chat_join").size() == 4);
        r = requests("chat_join").get(3);
        // Returning to VIP through Genel does not prompt again, and the join sends empty password
        // and access code.
        assertEquals("3||", r.get("room_id") + "|" + r.get("password") + "|" + r.get("access_code"));
        assertTrue(requests("chat_send").isEmpty());
    }
}
