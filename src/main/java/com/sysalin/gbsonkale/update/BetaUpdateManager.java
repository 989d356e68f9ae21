/*
 * Checks for, downloads, verifies and installs beta builds of the app, always gated on the beta
 * opt-in preference. Checks at launch and manual checks run on a shared single worker; when an
 * update exists, a dialog offers a download. The download verifies the APK's size, SHA-256,
 * package name and version, records it as pending in AppPrefs and opens the system installer. If
 * install permission is missing, the pending record stays flagged and resumePendingInstall picks
 * it up on a later call. checkBackground runs on the caller's thread and only posts a
 * notification.
 */
package com.sysalin.gbsonkale.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.model.BetaUpdate;
import com.sysalin.gbsonkale.net.BetaUpdateRepository;
import com.sysalin.gbsonkale.net.Http;
import com.sysalin.gbsonkale.notify.NotificationHelper;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BetaUpdateManager {
    /**
     * One worker is shared by checks and downloads, so a download queues behind a check that is
     * still running, and the reverse.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set before a check is queued and cleared in its finally block; a second check requested
     * meanwhile returns at once.
     */
    private static volatile boolean checking = false;

    private BetaUpdateManager() {}

    /**
     * A silent check: it gives no feedback when no update is found or when the check fails.
     */
    public static void checkOnLaunch(Activity activity) {
        if (!AppPrefs.betaUpdatesEnabled(activity)) return;
        check(activity, false);
    }

    public static void checkInteractive(Activity activity) {
        if (!AppPrefs.betaUpdatesEnabled(activity)) {
            Toast.makeText(activity, "Önce Beta güncellemeleri al seçeneğini açın.", Toast.LENGTH_SHORT).show();
            return;
        }
        check(activity, true);
    }

    /**
     * Runs the repository check on the calling thread and swallows every failure; an available
     * update becomes a notification rather than a dialog.
     */
    public static void checkBackground(Context context) {
        if (!AppPrefs.betaUpdatesEnabled(context)) return;
        try {
            BetaUpdate update = BetaUpdateRepository.check(context.getApplicationContext());
            if (update.available) NotificationHelper.showBetaUpdate(context, update);
        } catch (Exception ignored) {
        }
    }

    /**
     * manual decides whether "no update" and failures are reported with a toast; the update dialog
     * is shown either way.
     */
    private static void check(Activity activity, boolean manual) {
        if (checking || activity == null || activity.isFinishing()) return;
        checking = true;
        EXECUTOR.execute(() -> {
            try {
                BetaUpdate update = BetaUpdateRepository.check(activity.getApplicationContext());
                activity.runOnUiThread(() -> {
                    // The activity may have closed while the network call ran, so this is checked
                    // again before any UI is shown.
                    if (activity.isFinishing()) return;
                    if (update.available) showDialog(activity, update);
                    else if (manual) Toast.makeText(activity, "Yeni beta sürüm yok.", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ex) {
                if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "Beta kontrolü başarısız: " + safe(ex.getMessage()), Toast.LENGTH_LONG).show());
            } finally {
                // Cleared in finally so that a failed check does not block later ones.
                checking = false;
            }
        });
    }

    private static void showDialog(Activity activity, BetaUpdate update) {
        StringBuilder body = new StringBuilder();
        body.append("Yeni beta: v").append(update.versionName).append(" (code ").append(update.versionCode).append(")");
        // Empty release notes are left out, so the body ends with the version line.
        if (!update.notes.isEmpty()) body.append("\n\n").append(update.notes);
        new AlertDialog.Builder(activity)
                .setTitle(update.title)
                .setMessage(body.toString())
                .setPositiveButton("İndir ve Kur", (d, w) -> downloadAndInstall(activity, update))
                .setNegativeButton("Daha Sonra", null)
                .show();
    }

    private static void downloadAndInstall(Activity activity, BetaUpdate update) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("Beta güncelleme indiriliyor");
        dialog.setMessage("v" + update.versionName + " hazırlanıyor...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        // The dialog cannot be cancelled, so it stays until the worker dismisses it on success or
        // on error.
        dialog.setCancelable(false);
        dialog.show();

        EXECUTOR.execute(() -> {
            try {
                // Each percentage is posted to the UI thread because the callback runs on the
                // worker.
                File apk = download(activity.getApplicationContext(), update, p -> activity.runOnUiThread(() -> dialog.setProgress(p)));
                verifyApkPackage(activity.getApplicationContext(), apk, update);
                // The pending record is saved before the installer opens, so that if permission is
                // missing, resumePendingInstall can find the file later.
                AppPrefs.setBetaPending(activity, update.releaseId, update.versionCode, apk.getAbsolutePath());
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    installOrRequestPermission(activity, apk);
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "Beta güncelleme indirilemedi: " + safe(ex.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private interface Progress { void update(int percent); }

    private static File download(Context context, BetaUpdate update, Progress progress) throws Exception {
        URL current = new URL(update.apkUrl);
        // Redirects are followed by hand so that every hop passes validateUrl.
        for (int redirect = 0; redirect < 5; redirect++) {
            validateUrl(current);
            HttpURLConnection c = Http.open(current);
            c.setConnectTimeout(Config.CONNECT_TIMEOUT_MS);
            c.setReadTimeout(30000);
            // Automatic redirects are off so that each Location is handled by the loop below; a
            // relative Location is resolved against the current URL.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "GBSonKaleAndroid-Beta");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null || location.trim().isEmpty()) throw new IllegalStateException("APK yönlendirmesi geçersiz.");
                current = new URL(current, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                c.disconnect();
                throw new IllegalStateException("APK indirilemedi (HTTP " + code + ").");
            }
            // The server's declared length is used only for progress when the update gives no
            // apkSize; it is -1 when the header is absent.
            long declared = c.getContentLengthLong();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IllegalStateException("İndirme klasörü açılamadı.");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("İndirme klasörü oluşturulamadı.");
            // The name depends only on versionCode, and the stream opens with append off, so a
            // repeat download of the same version overwrites the earlier file.
            File out = new File(dir, "gbsonkale-beta-" + update.versionCode + ".apk");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0; byte[] buf = new byte[32768];
            try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out, false)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // The download is aborted once the running total passes 400 MiB, checked
                    // before the chunk is hashed or written.
                    if (total > 400L * 1024L * 1024L) throw new IllegalStateException("APK boyutu güvenlik sınırını aştı.");
                    md.update(buf, 0, n); fos.write(buf, 0, n);
                    // Progress is capped at 99 until verification passes. For example, 5,000,000
                    // of 10,000,000 bytes gives 50.
                    long expected = update.apkSize > 0 ? update.apkSize : declared;
                    if (expected > 0) progress.update((int) Math.min(99, total * 100 / expected));
                }
                fos.flush();
            } finally { c.disconnect(); }
            // A size mismatch deletes the file before the hash is even checked.
            if (update.apkSize > 0 && total != update.apkSize) {
                out.delete(); throw new IllegalStateException("APK boyutu sunucudaki kayıtla eşleşmiyor.");
            }
            String actual = hex(md.digest());
            // An empty expected hash always fails, so an update without a hash can never install;
            // the comparison ignores case.
            if (update.sha256.isEmpty() || !actual.equalsIgnoreCase(update.sha256)) {
                out.delete(); throw new IllegalStateException("APK SHA-256 doğrulaması başarısız.");
            }
            progress.update(100); return out;
        }
        // Reached only when all five responses were redirects, which means at most four redirects
        // are followed.
        throw new IllegalStateException("APK yönlendirme sınırı aşıldı.");
    }

    private static void validateUrl(URL u) throws Exception {
        String proto = u.getProtocol() == null ? "" : u.getProtocol().toLowerCase(Locale.ROOT);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
        // Every hop must use https, be on one of the two allowed host names and have a path ending
        // in ".apk"; all three are compared in lower case.
        if (!"https".equals(proto) || (!"downloads.example".equals(host) && !"www.downloads.example".equals(host)) || !path.endsWith(".apk")) {
            throw new IllegalStateException("Beta APK yalnız downloads.example HTTPS adresinden indirilebilir.");
        }
    }

    /**
     * The APK must have this app's package name, a version code equal to the advertised one, and a
     * version code above the installed one. For example, with version 41 installed and 42
     * advertised, a file reporting 42 passes and a file reporting 41 fails.
     */
    private static void verifyApkPackage(Context context, File apk, BetaUpdate update) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi == null) throw new IllegalStateException("APK paket bilgisi okunamadı.");
        if (!context.getPackageName().equals(pi.packageName)) throw new IllegalStateException("APK paket adı GB Son Kale ile eşleşmiyor.");
        // From API 28 on, the long version code is read; older platforms only have the int field.
        long fileVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        PackageInfo current = pm.getPackageInfo(context.getPackageName(), 0);
        long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
        if (fileVersion != update.versionCode) throw new IllegalStateException("APK versionCode değeri paneldeki beta koduyla eşleşmiyor.");
        if (fileVersion <= currentVersion) throw new IllegalStateException("Beta APK mevcut sürümden yeni olmalıdır.");
    }

    private static void installOrRequestPermission(Activity activity, File apk) {
        // On API 26 and later the app needs the per-app permission to install packages; without it
        // the user is sent to that settings screen and the wait flag lets resumePendingInstall
        // retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            AppPrefs.setBetaPendingWaitPermission(activity, true);
            Toast.makeText(activity, "Beta APK kurulumu için bu kaynaktan uygulama yükleme iznini açın.", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        AppPrefs.setBetaPendingWaitPermission(activity, false);
        launchInstaller(activity, apk);
    }

    public static void resumePendingInstall(Activity activity) {
        if (activity == null || activity.isFinishing() || !AppPrefs.betaUpdatesEnabled(activity)) return;
        String path = AppPrefs.betaPendingApk(activity);
        int code = AppPrefs.betaPendingCode(activity);
        // A missing path or a non-positive code means nothing is pending.
        if (path.isEmpty() || code <= 0) return;
        File apk = new File(path);
        if (!apk.isFile()) { AppPrefs.clearBetaPending(activity); return; }
        try {
            PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
            // If the installed version has already reached the pending code, the install has
            // happened or been superseded, so the record and the file are removed. For example,
            // pending 42 with 42 installed is cleared.
            if (currentVersion >= code) { AppPrefs.clearBetaPending(activity); apk.delete(); return; }
        } catch (Exception ignored) {}
        // Resumes only when the earlier attempt stopped for lack of permission; in any other case
        // the installer was already opened once.
        if (!AppPrefs.betaPendingWaitPermission(activity)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) return;
        AppPrefs.setBetaPendingWaitPermission(activity, false);
        launchInstaller(activity, apk);
    }

    private static void launchInstaller(Activity activity, File apk) {
        try {
            String authority = activity.getPackageName() + ".betafile";
            // The file is exposed as a content URI under packageName + ".betafile", which resolves
            // only if a provider is registered under that authority; the grant flag lets the
            // installer read it.
            Uri uri = Uri.parse("content://" + authority + "/" + Uri.encode(apk.getName()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity, "Kurulum ekranı açılamadı: " + safe(ex.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    public static void clearPending(Context context) {
        String path = AppPrefs.betaPendingApk(context);
        AppPrefs.clearBetaPending(context);
        // The record is cleared first, so it goes even if deleting the file fails.
        try { if (!path.isEmpty()) new File(path).delete(); } catch (Exception ignored) {}
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", giving 64
        // characters for a SHA-256 digest.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    private static String safe(String s) {
        // A null or blank message becomes a fixed fallback; otherwise line breaks become spaces
        // and the text is cut to 180 characters for the toast.
        String v = s == null || s.trim().isEmpty() ? "Bilinmeyen hata" : s.replace('\n', ' ').replace('\r', ' ').trim();
        return v.length() > 180 ? v.substring(0, 180) : v;
    }
}
