/*
 * Builds and posts Android notifications for news items, admin alerts, account notifications, chat
 * messages, push messages and beta releases, plus a group summary that carries the unread count.
 * Every show method follows the same path: canNotify gates on permission, ensureChannel registers
 * the channels, an explicit intent to an activity is wrapped in an immutable PendingIntent whose
 * request code is the notification id, a channel-aware builder is chosen on API 26+, and
 * NotificationManager posts it. Posting again with the same id replaces the earlier notification
 * and its PendingIntent extras. Member notifications and the badge summary share one group, so the
 * summary bundles them.
 */
package com.sysalin.gbsonkale.notify;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.sysalin.gbsonkale.R;
import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.model.BetaUpdate;
import com.sysalin.gbsonkale.model.MemberNotification;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.ChatRepository;
import com.sysalin.gbsonkale.ui.AlertsActivity;
import com.sysalin.gbsonkale.ui.ChatActivity;
import com.sysalin.gbsonkale.ui.DetailActivity;
import com.sysalin.gbsonkale.ui.MainActivity;

public final class NotificationHelper {
    /**
     * Channel ids are stored by the system together with the user's settings, so renaming one
     * creates a separate channel and leaves the old one in system settings.
     */
    private static final String CHANNEL = "new_news";
    private static final String ALERT_CHANNEL = "admin_alerts";
    private static final String MEMBER_CHANNEL = "member_notifications";
    private static final String CHAT_CHANNEL = "chat_messages";
    private static final String BETA_CHANNEL = "beta_updates";
    private static final String FCM_CHANNEL = "firebase_push";
    /**
     * Shared by showMemberNotification and updateMemberBadge so that the summary posted by the
     * latter heads the member notifications posted by the former.
     */
    private static final String MEMBER_GROUP = "gbsonkale_member_notifications";
    /**
     * Used both as the notification id and as the PendingIntent request code; a caller passing
     * this id to another show method would replace the summary.
     */
    private static final int BADGE_SUMMARY_ID = 76359;

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private NotificationHelper() {
    }

    /**
     * Recreating a channel that already exists keeps the importance and other behavior the user
     * chose, so calling this before every post does not reset user choices. It must run before any
     * notify on API 26+, or posts to an unregistered channel are not shown.
     */
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // No manager means no channels can be made; the show methods then also find no manager and
        // do not post.
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Yeni Haberler", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Seçtiğiniz kategorilerde yeni haber yayınlandığında bildirim gösterir.");
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);

        NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL, "Yönetim Duyuruları", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("GB Son Kale yönetiminden gönderilen önemli uygulama duyuruları.");
        alert.enableVibration(true);
        alert.setShowBadge(true);
        nm.createNotificationChannel(alert);

        NotificationChannel member = new NotificationChannel(MEMBER_CHANNEL, "Hesap Bildirimleri", NotificationManager.IMPORTANCE_DEFAULT);
        member.setDescription("gbsonkale.com hesabınızdaki bildirimler.");
        member.setShowBadge(true);
        nm.createNotificationChannel(member);

        NotificationChannel chat = new NotificationChannel(CHAT_CHANNEL, "Sohbet Mesajları", NotificationManager.IMPORTANCE_HIGH);
        chat.setDescription("GB Son Kale sohbetine gelen yeni mesajlar.");
        chat.enableVibration(true);
        // Chat and beta channels have badges turned off, so only news, alerts, account and push
        // notifications add to the launcher badge.
        chat.setShowBadge(false);
        nm.createNotificationChannel(chat);

        NotificationChannel beta = new NotificationChannel(BETA_CHANNEL, "Beta Güncellemeleri", NotificationManager.IMPORTANCE_DEFAULT);
        beta.setDescription("Yalnız Ayarlar'da beta güncellemeleri açıkken yeni beta APK bildirimi.");
        beta.setShowBadge(false);
        nm.createNotificationChannel(beta);

        NotificationChannel fcm = new NotificationChannel(FCM_CHANNEL, "Anlık Bildirimler", NotificationManager.IMPORTANCE_HIGH);
        fcm.setDescription("GB Son Kale yönetimi ve hesap bildirimlerinin Firebase üzerinden anlık teslimi.");
        fcm.enableVibration(true);
        fcm.setShowBadge(true);
        nm.createNotificationChannel(fcm);
        // Removes any channel registered under this id, so it no longer appears in the app's
        // notification settings.
        nm.deleteNotificationChannel("app_updates");
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that this always returns
     * true.
     */
    public static boolean canNotify(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts a news item that opens DetailActivity with the item's url and title. Returns nothing,
     * so callers cannot tell whether it was shown; item must be non-null. An empty or null
     * category falls back to the app name as the title.
     */
    public static void show(Context c, NewsItem item, int id) {
        if (!canNotify(c)) return;
        ensureChannel(c);
        Intent i = new Intent(c, DetailActivity.class);
        i.putExtra("url", item.url);
        i.putExtra("title", item.title);
        // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused, and FLAG_IMMUTABLE is
        // required for PendingIntents from API 31 on.
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before API 26 the builder takes no channel, and sound and priority come from the builder
        // itself.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        // The large icon is decoded from resources on every call; nothing caches it.
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale")
                .setContentTitle(item.category == null || item.category.isEmpty() ? "GB Son Kale" : item.category)
                .setContentText(item.title)
                .setStyle(new Notification.BigTextStyle().bigText(item.title))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }

    /**
     * Returns false for a null alert, a missing permission or no manager, and true once posted.
     * CLEAR_TOP with SINGLE_TOP reuses a running AlertsActivity instead of stacking a new one.
     */
    public static boolean showAlert(Context c, AppAlert alert, int id) {
        if (alert == null || !canNotify(c)) return false;
        ensureChannel(c);
        Intent i = new Intent(c, AlertsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, ALERT_CHANNEL)
                : new Notification.Builder(c);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale")
                .setContentTitle(alert.title == null || alert.title.trim().isEmpty() ? "GB Son Kale" : alert.title)
                .setContentText(alert.message)
                .setStyle(new Notification.BigTextStyle().bigText(alert.message))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Matching ignores case, so "Critical" also counts; a null priority matches neither.
        // setPriority only affects devices below API 26, where the channel importance does not
        // apply.
        if ("critical".equalsIgnoreCase(alert.priority) || "important".equalsIgnoreCase(alert.priority)) {
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(id, b.build());
        return true;
    }

    /**
     * Returns false on null input, no permission or no manager. The count shown is never below 1:
     * an unreadCount of 0 or -2 shows 1, while 5 shows 5.
     */
    public static boolean showMemberNotification(Context c, MemberNotification n, int unreadCount, int id) {
        if (n == null || !canNotify(c)) return false;
        ensureChannel(c);
        Intent i = new Intent(c, AlertsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, MEMBER_CHANNEL)
                : new Notification.Builder(c);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale · Bildirimler")
                .setContentTitle(n.title != null && !n.title.isEmpty() ? n.title : "Yeni bildirim")
                .setContentText(n.message)
                .setStyle(new Notification.BigTextStyle().bigText(n.message))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setNumber(Math.max(1, unreadCount));
        // Groups this entry under the summary that updateMemberBadge posts with the same group
        // key.
        b.setGroup(MEMBER_GROUP);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(id, b.build());
        return true;
    }

    /**
     * The room id extra lets ChatActivity open the room the message came from. The result rules
     * match showAlert.
     */
    public static boolean showChatNotification(Context c, ChatRepository.ChatNotice n, int id) {
        if (n == null || !canNotify(c)) return false;
        ensureChannel(c);
        Intent i = new Intent(c, ChatActivity.class);
        i.putExtra("room_id", n.roomId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHAT_CHANNEL)
                : new Notification.Builder(c);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        // Sender and room name are trimmed and fall back to fixed texts when blank, so "  x  "
        // becomes "x" and "   " becomes "Yeni mesaj".
        String sender = n.name != null && !n.name.trim().isEmpty() ? n.name.trim() : "Yeni mesaj";
        String roomName = n.roomName != null && !n.roomName.trim().isEmpty() ? n.roomName.trim() : "Sohbet";
        String text = n.text == null ? "" : n.text.trim();
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale · " + roomName)
                .setContentTitle(sender)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Always high priority, matching the high-importance chat channel on newer devices.
        b.setPriority(Notification.PRIORITY_HIGH);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(id, b.build());
        return true;
    }

    /**
     * Opens MainActivity. A non-blank targetUrl is passed trimmed together with a title extra (the
     * raw title, or the app name when null). Otherwise the intent only asks for the notifications
     * screen.
     */
    public static boolean showFcmPush(Context c, String title, String body,
                                      String targetUrl, String kind, int id) {
        if (!canNotify(c)) return false;
        ensureChannel(c);
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            i.putExtra("fcm_target_url", targetUrl.trim());
            i.putExtra("fcm_title", title == null ? "GB Son Kale" : title);
        } else {
            i.putExtra("screen", "notifications");
        }
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, FCM_CHANNEL)
                : new Notification.Builder(c);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        // The shown title is trimmed and blank falls back to the app name; a null body becomes
        // empty text.
        String t = title == null || title.trim().isEmpty() ? "GB Son Kale" : title.trim();
        String m = body == null ? "" : body.trim();
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale")
                .setContentTitle(t)
                .setContentText(m)
                .setStyle(new Notification.BigTextStyle().bigText(m))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(Notification.PRIORITY_HIGH);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(id, b.build());
        return true;
    }

    /**
     * Shown only when u is non-null and reports available. The fixed id 76411 serves as both
     * request code and notification id, so only one beta notice exists at a time and a newer one
     * replaces it.
     */
    public static boolean showBetaUpdate(Context c, BetaUpdate u) {
        if (u == null || !u.available || !canNotify(c)) return false;
        ensureChannel(c);
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("check_beta_update", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 76411, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, BETA_CHANNEL)
                : new Notification.Builder(c);
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_gb);
        // For a versionName of "2.1" the line reads "v2.1 beta sürümü hazır"; the expanded view
        // shows the notes instead when they are non-empty.
        String text = "v" + u.versionName + " beta sürümü hazır";
        b.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(logo)
                .setSubText("GB Son Kale · Beta")
                .setContentTitle(u.title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(u.notes != null && !u.notes.isEmpty() ? u.notes : text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(76411, b.build());
        return true;
    }

    /**
     * A count of zero or less cancels the summary, and this happens before the permission check,
     * so clearing works even without permission. A positive count posts or updates the group
     * summary with that number, for example 3 gives "3 okunmamış bildiriminiz var" and badge
     * number 3.
     */
    public static void updateMemberBadge(Context c, int unreadCount) {
        ensureChannel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (unreadCount <= 0) {
            nm.cancel(BADGE_SUMMARY_ID);
            return;
        }
        if (!canNotify(c)) return;
        Intent i = new Intent(c, AlertsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, BADGE_SUMMARY_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, MEMBER_CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("GB Son Kale")
                .setContentText(unreadCount + " okunmamış bildiriminiz var")
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setNumber(unreadCount);
        b.setGroup(MEMBER_GROUP).setGroupSummary(true);
        // Private visibility hides the content on a secure lock screen and shows only a redacted
        // version there.
        b.setVisibility(Notification.VISIBILITY_PRIVATE);
        nm.notify(BADGE_SUMMARY_ID, b.build());
    }
}
