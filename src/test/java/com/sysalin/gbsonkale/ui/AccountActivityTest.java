/*
 * Drives AccountActivity under Robolectric against stubbed member_auth and mobile_app replies. It
 * then checks four things: what each request carried, what AppPrefs stored, which buttons the
 * screen shows, and whether the background job is pending. Each test stubs replies before building
 * the activity, because the activity sends its health or refresh request during setup. Clicks and
 * typing find views by their visible text or hint. waitFor polls until the screen reflects a
 * reply. The AppPrefs session outlives a single activity, and the refresh, logout and
 * rejected-token steps build a second activity on top of it.
 */
package com.sysalin.gbsonkale.ui;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.net.AuthRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends Fixture {
    /**
     * A successful reply holding a token and a member. It serves both the login answer and the me
     * refresh, so the shown name and email must come from the reply rather than from what was
     * typed.
     */
    private static final String MEMBER = "{\"ok\":true,\"token\":\"tok1\",\"member\":{\"id\":7,\"name\":\"Ali Kaya\",\"email\":\"ali@example.com\"}}";

    @Test
    public void loginStoresSessionLinksDeviceAndShowsMember() throws Exception {
        // The health reply says the members table exists, so the unavailable note checked on the
        // last line must stay hidden.
        on("member_auth&action=health", "{\"ok\":true,\"members_table\":true}");
        on("member_auth&action=login", MEMBER);
        on("mobile_app", "{\"ok\":true,\"device_token\":\"dev1\"}");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The identifier is typed with spaces around it, and the login request must carry it
        // trimmed.
        type(a, "E-posta veya kullanıcı adı", " ali ");
        type(a, "Şifre", "gizli");
        find(a, "Giriş Yap").performClick();
        // The logout button only appears once the screen has switched to the signed-in view, which
        // happens after the reply arrives, so the test polls for it instead of asserting at once.
        waitFor(() -> find(a, "Çıkış Yap") != null);
        assertEquals("ali", requests("member_auth&action=login").get(0).get("identifier"));
        // The device-link request carries the token from the login reply, so it can only be sent
        // after login succeeds.
        assertEquals("tok1", requests("mobile_app").get(0).get("member_token"));
        assertEquals("Ali Kaya", AppPrefs.memberName(a));
        assertNotNull(find(a, "ali@example.com"));
        // Login leaves a job pending under this id, and logout in the next test must cancel it.
        assertNotNull(jobs(a).getPendingJob(76371));
        assertFalse(find(a, "Üyelik sistemi şu anda kullanılamıyor. Daha sonra tekrar deneyin.").isShown());
    }

    @Test
    public void loggedInRefreshesMemberThenLogsOut() throws Exception {
        // The session is stored before the activity exists, so the activity opens signed in and
        // sends a me request on its own.
        AppPrefs.saveSession(ctx(), new AuthRepository.Session("tok1", 7, "Eski Ad", "eski@example.com"));
        // With the server unreachable the stored member stays signed in.
        onReply("member_auth&action=me", r -> { throw new IllegalStateException("bağlantı koptu"); });
        AccountActivity offline = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The test waits for both the request and the hidden progress bar, since the request alone
        // can be seen before the failure has been handled.
        waitFor(() -> !requests("member_auth&action=me").isEmpty() && first(offline, ProgressBar.class).getVisibility() == View.GONE);
        assertTrue(AppPrefs.isLoggedIn(offline) && find(offline, "Eski Ad") != null);
        // The second activity gets a good me reply, so the fresh name replaces the stored one.
        on("member_auth&action=me", MEMBER);
        on("member_auth&action=logout", "{\"ok\":true}");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> find(a, "Ali Kaya") != null);
        find(a, "Çıkış Yap").performClick();
        waitFor(() -> find(a, "Giriş Yap") != null);
        // Logout sends the stored session token, not anything typed.
        assertEquals("tok1", requests("member_auth&action=logout").get(0).get("token"));
        assertFalse(AppPrefs.isLoggedIn(a));
        assertNull(jobs(a).getPendingJob(76371));
    }

    @Test
    public void healthFalseShowsNoteAndFormsStay() throws Exception {
        on("member_auth&action=health", "{\"ok\":true,\"members_table\":false}");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> find(a, "Üyelik sistemi şu anda kullanılamıyor. Daha sonra tekrar deneyin.").isShown());
        // The registration button is still present while the note shows, so an unavailable system
        // does not remove the forms.
        assertNotNull(find(a, "Kayıt Ol"));
    }

    @Test
    public void refusalsShowMessageAndKeepLoggedOut() throws Exception {
        on("member_auth&action=login", "{\"ok\":false,\"message\":\"Şifre hatalı.\"}");
        on("member_auth&action=register", "{\"ok\":false,\"error\":\"Şifreler eşleşmiyor.\"}");
        on("member_auth&action=me", "{\"ok\":false,\"message\":\"Oturum geçersiz.\"}");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A blank (spaces only) password is refused before any request.
        type(a, "E-posta veya kullanıcı adı", "ali");
        type(a, "Şifre", "  ");
        find(a, "Giriş Yap").performClick();
        // The toast is raised synchronously on the click, so no waitFor is needed, and no login
        // request has been made.
        assertEquals("Lütfen tüm alanları doldurun.", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("member_auth&action=login").isEmpty());
        type(a, "Şifre", "yanlis");
        find(a, "Giriş Yap").performClick();
        // A refusal's message field is shown as a toast.
        waitFor(() -> "Şifre hatalı.".equals(ShadowToast.getTextOfLatestToast()));
        type(a, "Ad soyad", "Ali"); type(a, "E-posta", "ali@example.com"); type(a, "Şifre tekrar", "b");
        ((TextView) all(a, "Şifre").get(1)).setText("a");
        find(a, "Kayıt Ol").performClick();
        // This refusal uses an error key instead of message, and the toast must still show its
        // text.
        waitFor(() -> "Şifreler eşleşmiyor.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppPrefs.isLoggedIn(a));
        // A stored token the server rejects is cleared and the login form comes back.
        AppPrefs.saveSession(a, new AuthRepository.Session("old", 7, "Ali", "ali@example.com"));
        AccountActivity b = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> !AppPrefs.isLoggedIn(b) && find(b, "Giriş Yap") != null);
        // The me request carried the stored token before the server's refusal cleared it.
        assertEquals("old", requests("member_auth&action=me").get(0).get("token"));
    }

    private static JobScheduler jobs(Context c) { return (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE); }
    private static void type(AccountActivity a, String hint, String s) { ((TextView) find(a, hint)).setText(s); }
}
