package com.sysalin.gbsonkale.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;

import com.sysalin.gbsonkale.Fixture;
import com.sysalin.gbsonkale.prefs.AppPrefs;
import com.sysalin.gbsonkale.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Beta update: check, download and verify, install through BetaFileProvider, refusals. */
@RunWith(RobolectricTestRunner.class)
public class BetaUpdateTest extends Fixture {
    static final String URL = "https://downloads.example/beta/x.apk";
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        idle();
        on("categories", "[]"); on("modules", "[]"); on("news", "[]");
        AppPrefs.setBetaUpdatesEnabled(app, true);
        grantNotifications();
    }

    @Test public void launchAndInteractiveChecksAskTheServer() throws Exception {
        offer(new byte[0], 137, URL, 1, "ab");
        ActivityController<MainActivity> c = main(new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("136", requests("mobile_app&action=beta_check").get(0).get("version_code"));
        String body = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(body, body.startsWith("Yeni beta: v1.3.7 (code 137)") && body.endsWith("Düzeltmeler"));

        on("mobile_app&action=beta_check", "{\"ok\":true,\"beta_update\":{\"available\":false}}");
        c.newIntent(new Intent().putExtra("check_beta_update", true));
        waitFor(() -> "Yeni beta sürüm yok.".equals(ShadowToast.getTextOfLatestToast()));

        AppPrefs.setBetaUpdatesEnabled(app, false);
        c.newIntent(new Intent().putExtra("check_beta_update", true));
        BetaUpdateManager.checkInteractive(c.get());
        assertEquals("Önce Beta güncellemeleri al seçeneğini açın.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests("mobile_app&action=beta_check").size());
    }

    @Test public void downloadVerifiesRecordsPendingAndSettingsOffClearsIt() throws Exception {
        byte[] apk = apk(137);
        offer(apk, 137, URL, apk.length, sha(apk));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = main(new Intent().putExtra("check_beta_update", true).putExtra("screen", "settings")).get();
        download();
        waitFor(() -> AppPrefs.betaPendingWaitPermission(app));
        assertEquals(137, AppPrefs.betaPendingCode(app));
        File file = new File(AppPrefs.betaPendingApk(app));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(1, requests("/beta/x.apk").size());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
        assertEquals("package:com.sysalin.gbsonkale", next.getDataString());

        CheckBox beta = (CheckBox) find(a, "Beta güncellemeleri al");
        beta.setChecked(false);
        find(a, "Ayarları Kaydet").performClick();
        assertEquals(0, AppPrefs.betaPendingCode(app));
        assertFalse(file.exists());
    }

    @Test public void resumeOpensInstallerThroughProviderAndClearsInstalled() throws Exception {
        byte[] apk = apk(137);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gbsonkale-beta-137.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        AppPrefs.setBetaPending(app, 7, 137, file.getAbsolutePath());
        AppPrefs.setBetaPendingWaitPermission(app, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = main(new Intent());
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent install = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.sysalin.gbsonkale.betafile/gbsonkale-beta-137.apk", install.getDataString());
        assertEquals(app.getContentResolver().getType(install.getData()), install.getType());
        // Not closed: closing a ParcelFileDescriptor under Robolectric on JDK 17 needs --add-opens java.base/java.io.
        assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        Files.write(file.toPath().resolveSibling("../x.apk"), apk);
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(Uri.parse("content://com.sysalin.gbsonkale.betafile/..%2Fx.apk")));

        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.setLongVersionCode(137);
        c.pause().resume();
        assertEquals("", AppPrefs.betaPendingApk(app));
        assertFalse(file.exists());
    }

    @Test public void refusalsEndInTheirToast() throws Exception {
        byte[] apk = apk(137), old = apk(136);
        ActivityController<MainActivity> c = main(new Intent());
        idle();
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gbsonkale-beta-137.apk");
        Object[][] cases = {
                {apk, 137, URL, apk.length, "00", "APK SHA-256 doğrulaması başarısız.", true},
                {apk, 137, URL, apk.length + 1, sha(apk), "APK boyutu sunucudaki kayıtla eşleşmiyor.", true},
                {apk, 137, "https://evil.example/beta/x.apk", apk.length, sha(apk), "Beta APK yalnız downloads.example HTTPS adresinden indirilebilir.", false},
                {apk, 137, "http://downloads.example/beta/x.apk", apk.length, sha(apk), "Beta APK yalnız downloads.example HTTPS adresinden indirilebilir.", false},
                {old, 136, URL, old.length, sha(old), "Beta APK mevcut sürümden yeni olmalıdır.", false}};
        for (Object[] k : cases) {
            offer((byte[]) k[0], (int) k[1], (String) k[2], (int) k[3], (String) k[4]);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            c.newIntent(new Intent().putExtra("check_beta_update", true));
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            download();
            waitFor(() -> ("Beta güncelleme indirilemedi: " + k[5]).equals(ShadowToast.getTextOfLatestToast()));
            if ((boolean) k[6]) assertFalse(file.exists());
            ShadowToast.reset();
        }
        assertEquals(0, AppPrefs.betaPendingCode(app));
        assertEquals(3, requests("/beta/x.apk").size());
    }

    ActivityController<MainActivity> main(Intent extras) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtras(extras)).setup();
    }

    /** The manager's worker and its checking flag outlive a test: wait for a running check to end. */
    static void idle() throws Exception {
        waitFor(() -> !(boolean) ReflectionHelpers.getStaticField(BetaUpdateManager.class, "checking"));
    }

    void download() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void offer(byte[] apk, int code, String url, long size, String sha) {
        onReply("/beta/x.apk", r -> new Reply(200, apk));
        on("mobile_app&action=beta_check", "{\"ok\":true,\"beta_update\":{\"available\":true,\"release_id\":7,\"version_code\":" + code
                + ",\"version_name\":\"1.3.7\",\"title\":\"Beta hazır\",\"notes\":\"Düzeltmeler\",\"apk_url\":\"" + url
                + "\",\"apk_size\":" + size + ",\"apk_sha256\":\"" + sha + "\"}}");
    }

    /** A real minimal APK of this package, built with Debian's aapt from a bare manifest. */
    static byte[] apk(int versionCode) throws Exception {
        Path dir = Files.createTempDirectory("beta");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.sysalin.gbsonkale\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1.3.7\"/>");
        Process p = new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("x.apk").toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(dir.resolve("x.apk"));
    }

    static String sha(byte[] b) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
}
