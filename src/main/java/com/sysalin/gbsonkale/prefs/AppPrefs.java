/*
 * Keeps the app's local state in one private SharedPreferences file: chosen categories, saved
 * news, theme, alert and member notification caches, the member session, device tokens and pending
 * beta update data. Every method is static and reaches the same file through p, so callers share
 * state only through stored keys. Alerts and member notifications are kept as one JSON array
 * string each, and saved news as a string set of separator-joined records. Alert read and delete
 * state lives in separate id sets that filter the alert cache on every read. Writes use apply, so
 * they return before the data reaches disk, and the cache writers are synchronized on the class so
 * their read-merge-write steps don't interleave.
 */
package com.sysalin.gbsonkale.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.model.MemberNotification;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.AuthRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and key names; nothing is kept in fields, so each call reads the value
 * currently stored.
 */
public final class AppPrefs {
    private static final String NAME = "gb_son_kale";
    private static final String KEY_SELECTED = "selected_categories";
    private static final String KEY_SAVED = "saved_news";
    private static final String KEY_THEME = "theme_mode";
    private static final String KEY_ALERT_CACHE = "app_alert_cache";
    private static final String KEY_ALERT_READ = "app_alert_read_ids";
    private static final String KEY_ALERT_DELETED = "app_alert_deleted_ids";
    private static final String KEY_LAST_APP_ALERT = "last_app_alert_id";
    private static final String KEY_MEMBER_TOKEN = "member_token";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_MEMBER_EMAIL = "member_email";
    private static final String KEY_CHAT_NOTIFICATIONS = "chat_notifications_enabled";
    private static final String KEY_LAST_CHAT_MESSAGE = "last_chat_message_id";
    private static final String KEY_INSTALL_ID = "mobile_install_id";
    private static final String KEY_DEVICE_TOKEN = "mobile_device_token";
    private static final String KEY_FCM_TOKEN = "firebase_fcm_token";
    private static final String KEY_BETA_UPDATES = "beta_updates_enabled";
    private static final String KEY_BETA_PENDING_RELEASE = "beta_pending_release_id";
    private static final String KEY_BETA_PENDING_CODE = "beta_pending_code";
    private static final String KEY_BETA_PENDING_APK = "beta_pending_apk";
    private static final String KEY_BETA_WAIT_PERMISSION = "beta_pending_wait_permission";
    private static final String KEY_MEMBER_NOTIFICATION_CACHE = "member_notification_cache";
    private static final String KEY_MEMBER_UNREAD_COUNT = "member_unread_count";
    private static final String KEY_LAST_MEMBER_NOTIFICATION = "last_member_notification_id";
    /**
     * Field separator for saved news records; clean() replaces it inside every field with a space,
     * so split(SEP, -1) yields exactly seven parts for any record written by serialize.
     */
    private static final String SEP = "\u001F";

    private AppPrefs() {}

    /**
     * Every accessor goes through this, so all reads and edits target the same private file under
     * NAME.
     */
    public static SharedPreferences p(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Copies the stored set because the instance returned by getStringSet must not be modified;
     * callers may change the copy freely. Empty when nothing was saved.
     */
    public static Set<String> selectedSlugs(Context context) {
        return new HashSet<>(p(context).getStringSet(KEY_SELECTED, new HashSet<>()));
    }

    /**
     * Stores a copy so that later changes to the caller's set are not tied to the value being
     * written.
     */
    public static void saveSelected(Context context, Set<String> slugs) {
        p(context).edit().putStringSet(KEY_SELECTED, new HashSet<>(slugs)).apply();
    }

    /**
     * Keyed per category slug as "last_" plus the slug, so each category keeps its own last seen
     * URL; an empty string comes back when none is stored.
     */
    public static String lastSeen(Context context, String slug) {
        return p(context).getString("last_" + slug, "");
    }

    public static void setLastSeen(Context context, String slug, String url) {
        p(context).edit().putString("last_" + slug, url).apply();
    }

    /**
     * Defaults to "system" when no mode was chosen; setThemeMode stores any string without
     * checking it.
     */
    public static String themeMode(Context context) {
        return p(context).getString(KEY_THEME, "system");
    }

    public static void setThemeMode(Context context, String mode) {
        p(context).edit().putString(KEY_THEME, mode).apply();
    }

    public static long lastAppAlertId(Context context) {
        return p(context).getLong(KEY_LAST_APP_ALERT, 0L);
    }

    /**
     * Negative ids are clamped to zero, which is also the default lastAppAlertId returns, so a
     * negative input reads back the same as an unset value.
     */
    public static void setLastAppAlertId(Context context, long id) {
        p(context).edit().putLong(KEY_LAST_APP_ALERT, Math.max(0L, id)).apply();
    }

    /**
     * Matches on the second field of each record, where serialize puts the URL; records too short
     * to have that field are skipped. This is a linear scan over all saved items.
     */
    public static boolean isSaved(Context context, String url) {
        for (String item : p(context).getStringSet(KEY_SAVED, new HashSet<>())) {
            String[] parts = item.split(SEP, -1);
            if (parts.length >= 2 && parts[1].equals(url)) return true;
        }
        return false;
    }

    /**
     * Removes the record whose URL matches the item's URL, or else appends a serialized copy, so
     * two calls in a row restore the previous state. Matching uses the URL only, so a saved record
     * with the same URL but an older title is removed, not replaced.
     */
    public static void toggleSaved(Context context, NewsItem item) {
        // Edits a new set because the stored instance must not be modified in place.
        Set<String> set = new LinkedHashSet<>(p(context).getStringSet(KEY_SAVED, new LinkedHashSet<>()));
        String foundKey = null;
        for (String value : set) {
            String[] parts = value.split(SEP, -1);
            if (parts.length >= 2 && parts[1].equals(item.url)) {
                foundKey = value;
                break;
            }
        }
        if (foundKey != null) set.remove(foundKey);
        else set.add(serialize(item));
        p(context).edit().putStringSet(KEY_SAVED, set).apply();
    }

    /**
     * Rebuilds items only from records with at least seven fields. The indexes follow serialize's
     * layout (title, url, summary, category, slug, image, date), reordered for the NewsItem
     * constructor, with false as the last argument. Shorter records are dropped without notice.
     */
    public static List<NewsItem> savedNews(Context context) {
        List<NewsItem> out = new ArrayList<>();
        for (String value : p(context).getStringSet(KEY_SAVED, new LinkedHashSet<>())) {
            String[] parts = value.split(SEP, -1);
            if (parts.length >= 7) {
                out.add(new NewsItem(parts[0], parts[2], parts[3], parts[4], parts[5], parts[1], parts[6], false));
            }
        }
        return out;
    }


    /**
     * Merges the stored cache with new alerts by id. Stored entries go in first, then incoming
     * ones overwrite entries with the same id. Ids in the deleted set are skipped on both sides,
     * so an alert removed locally does not come back when a later fetch returns it. Example: the
     * cache holds 5 and 3, the deleted set holds 5, and the incoming list has 7 and a newer 3; the
     * result is 7, then the new 3.
     */
    public static synchronized void cacheAlerts(Context context, List<AppAlert> alerts) {
        Map<Long, AppAlert> byId = new LinkedHashMap<>();
        Set<String> deleted = p(context).getStringSet(KEY_ALERT_DELETED, new HashSet<>());
        for (AppAlert alert : cachedAlerts(context)) {
            if (!deleted.contains(String.valueOf(alert.id))) byId.put(alert.id, alert);
        }
        if (alerts != null) {
            for (AppAlert alert : alerts) {
                // Null entries and ids of zero or less are dropped; cachedAlerts would skip such
                // ids anyway.
                if (alert == null || alert.id <= 0) continue;
                if (!deleted.contains(String.valueOf(alert.id))) byId.put(alert.id, alert);
            }
        }
        List<AppAlert> all = new ArrayList<>(byId.values());
        // Sorted newest first by id, and only the first 100 are kept, so the lowest ids leave the
        // cache first.
        all.sort((a, b) -> Long.compare(b.id, a.id));
        if (all.size() > 100) all = new ArrayList<>(all.subList(0, 100));
        JSONArray array = new JSONArray();
        for (AppAlert alert : all) {
            // Each alert is written inside its own try, so one failing put drops only that alert
            // from the array.
            try {
                JSONObject object = new JSONObject();
                object.put("id", alert.id);
                object.put("title", alert.title);
                object.put("message", alert.message);
                object.put("target_url", alert.targetUrl);
                object.put("priority", alert.priority);
                object.put("created_at", alert.createdAt);
                array.put(object);
            } catch (Exception ignored) {}
        }
        p(context).edit().putString(KEY_ALERT_CACHE, array.toString()).apply();
    }

    /**
     * Parses the stored JSON array string. Entries that are not objects, have an id of zero or
     * less, or sit in the deleted set are skipped, and missing fields fall back to defaults. An
     * unparsable string gives an empty list, while a failure partway through keeps the entries
     * already added. The result is always sorted by id, highest first.
     */
    public static List<AppAlert> cachedAlerts(Context context) {
        List<AppAlert> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(p(context).getString(KEY_ALERT_CACHE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                long id = object.optLong("id", 0);
                if (id <= 0) continue;
                Set<String> deleted = p(context).getStringSet(KEY_ALERT_DELETED, new HashSet<>());
                if (deleted.contains(String.valueOf(id))) continue;
                out.add(new AppAlert(id, object.optString("title", "GB Son Kale"), object.optString("message", ""), object.optString("target_url", ""), object.optString("priority", "normal"), object.optString("created_at", "")));
            }
        } catch (Exception ignored) {}
        out.sort((a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /**
     * Read state is a separate set of id strings, independent of the cache, so it survives cache
     * rewrites.
     */
    public static boolean isAlertRead(Context context, long id) {
        return p(context).getStringSet(KEY_ALERT_READ, new HashSet<>()).contains(String.valueOf(id));
    }

    public static void markAlertRead(Context context, long id) {
        Set<String> read = new HashSet<>(p(context).getStringSet(KEY_ALERT_READ, new HashSet<>()));
        read.add(String.valueOf(id));
        p(context).edit().putStringSet(KEY_ALERT_READ, read).apply();
    }

    /**
     * Marks only the ids cached right now that are not deleted; alerts cached later start unread.
     */
    public static void markAllAlertsRead(Context context) {
        Set<String> read = new HashSet<>(p(context).getStringSet(KEY_ALERT_READ, new HashSet<>()));
        for (AppAlert alert : cachedAlerts(context)) read.add(String.valueOf(alert.id));
        p(context).edit().putStringSet(KEY_ALERT_READ, read).apply();
    }

    /**
     * Only adds a tombstone id and leaves the JSON cache as it is; the entry stays stored, but
     * cachedAlerts and cacheAlerts filter it out from then on.
     */
    public static void deleteAlert(Context context, long id) {
        Set<String> deleted = new HashSet<>(p(context).getStringSet(KEY_ALERT_DELETED, new HashSet<>()));
        deleted.add(String.valueOf(id));
        p(context).edit().putStringSet(KEY_ALERT_DELETED, deleted).apply();
    }

    /**
     * Tombstones every cached alert whose id is in the read set and leaves unread ones visible.
     */
    public static void deleteReadAlerts(Context context) {
        Set<String> deleted = new HashSet<>(p(context).getStringSet(KEY_ALERT_DELETED, new HashSet<>()));
        for (AppAlert alert : cachedAlerts(context)) if (isAlertRead(context, alert.id)) deleted.add(String.valueOf(alert.id));
        p(context).edit().putStringSet(KEY_ALERT_DELETED, deleted).apply();
    }

    /**
     * Tombstones all cached ids and empties the cache in the same edit, so a later cacheAlerts
     * call can't bring those alerts back.
     */
    public static void clearAlerts(Context context) {
        Set<String> deleted = new HashSet<>(p(context).getStringSet(KEY_ALERT_DELETED, new HashSet<>()));
        for (AppAlert alert : cachedAlerts(context)) deleted.add(String.valueOf(alert.id));
        p(context).edit().putStringSet(KEY_ALERT_DELETED, deleted).putString(KEY_ALERT_CACHE, "[]").apply();
    }

    /**
     * Counts cached, non-deleted alerts whose ids are not in the read set; read ids of alerts no
     * longer cached don't change the result.
     */
    public static int unreadAlertCount(Context context) {
        int count = 0;
        for (AppAlert alert : cachedAlerts(context)) if (!isAlertRead(context, alert.id)) count++;
        return count;
    }


    /**
     * Writes token, id, name and email in one edit so the four values are replaced together.
     */
    public static void saveSession(Context context, AuthRepository.Session session) {
        p(context).edit()
                .putString(KEY_MEMBER_TOKEN, session.token)
                .putLong(KEY_MEMBER_ID, session.id)
                .putString(KEY_MEMBER_NAME, session.name)
                .putString(KEY_MEMBER_EMAIL, session.email)
                .apply();
    }

    /**
     * Logged in means only that a non-empty token is stored; id, name and email are not checked.
     */
    public static boolean isLoggedIn(Context context) {
        return !memberToken(context).isEmpty();
    }

    public static String memberToken(Context context) {
        return p(context).getString(KEY_MEMBER_TOKEN, "");
    }

    public static long memberId(Context context) {
        return p(context).getLong(KEY_MEMBER_ID, 0L);
    }

    public static String memberName(Context context) {
        return p(context).getString(KEY_MEMBER_NAME, "");
    }

    public static String memberEmail(Context context) {
        return p(context).getString(KEY_MEMBER_EMAIL, "");
    }

    /**
     * Besides the four session fields, removes the member notification cache, the unread count and
     * the last member notification and chat message ids, so the next login starts from empty
     * member state. Device tokens, alerts and settings are kept.
     */
    public static void clearSession(Context context) {
        p(context).edit().remove(KEY_MEMBER_TOKEN).remove(KEY_MEMBER_ID).remove(KEY_MEMBER_NAME).remove(KEY_MEMBER_EMAIL).remove(KEY_MEMBER_NOTIFICATION_CACHE).remove(KEY_MEMBER_UNREAD_COUNT).remove(KEY_LAST_MEMBER_NOTIFICATION).remove(KEY_LAST_CHAT_MESSAGE).apply();
    }

    /**
     * Chat notifications are on when the setting was never written.
     */
    public static boolean chatNotificationsEnabled(Context context) {
        return p(context).getBoolean(KEY_CHAT_NOTIFICATIONS, true);
    }

    public static void setChatNotificationsEnabled(Context context, boolean enabled) {
        p(context).edit().putBoolean(KEY_CHAT_NOTIFICATIONS, enabled).apply();
    }

    public static long lastChatMessageId(Context context) {
        return p(context).getLong(KEY_LAST_CHAT_MESSAGE, 0L);
    }

    /**
     * Clamped at zero like the other last id setters; zero is also what lastChatMessageId returns
     * when nothing is stored.
     */
    public static void setLastChatMessageId(Context context, long id) {
        p(context).edit().putLong(KEY_LAST_CHAT_MESSAGE, Math.max(0L, id)).apply();
    }

    /**
     * Creates a random UUID on the first call, or whenever the stored value is blank, stores it
     * and returns it; later calls return the stored value. Synchronized so two threads in this
     * process can't each create a different id on first use. apply updates the in-memory value at
     * once, so the next read sees it.
     */
    public static synchronized String installationId(Context context) {
        String value = p(context).getString(KEY_INSTALL_ID, "");
        if (value == null || value.trim().isEmpty()) {
            value = UUID.randomUUID().toString();
            p(context).edit().putString(KEY_INSTALL_ID, value).apply();
        }
        return value;
    }

    public static String deviceToken(Context context) {
        return p(context).getString(KEY_DEVICE_TOKEN, "");
    }

    public static String fcmToken(Context context) {
        return p(context).getString(KEY_FCM_TOKEN, "");
    }

    /**
     * Null becomes an empty string and other values are trimmed, so a value written here never
     * reads back as null or with surrounding spaces.
     */
    public static void setFcmToken(Context context, String token) {
        p(context).edit().putString(KEY_FCM_TOKEN, token == null ? "" : token.trim()).apply();
    }

    /**
     * Unlike setFcmToken, null or blank input is ignored and the previous token stays;
     * clearDeviceToken is the only way to remove it.
     */
    public static void setDeviceToken(Context context, String token) {
        if (token != null && !token.trim().isEmpty()) {
            p(context).edit().putString(KEY_DEVICE_TOKEN, token.trim()).apply();
        }
    }

    public static void clearDeviceToken(Context context) {
        p(context).edit().remove(KEY_DEVICE_TOKEN).apply();
    }

    /**
     * Beta updates are off unless enabled.
     */
    public static boolean betaUpdatesEnabled(Context context) {
        return p(context).getBoolean(KEY_BETA_UPDATES, false);
    }

    public static void setBetaUpdatesEnabled(Context context, boolean enabled) {
        p(context).edit().putBoolean(KEY_BETA_UPDATES, enabled).apply();
    }

    public static long betaPendingReleaseId(Context context) {
        return p(context).getLong(KEY_BETA_PENDING_RELEASE, 0L);
    }

    public static int betaPendingCode(Context context) {
        return p(context).getInt(KEY_BETA_PENDING_CODE, 0);
    }

    public static String betaPendingApk(Context context) {
        return p(context).getString(KEY_BETA_PENDING_APK, "");
    }

    public static boolean betaPendingWaitPermission(Context context) {
        return p(context).getBoolean(KEY_BETA_WAIT_PERMISSION, false);
    }

    /**
     * Writes release id, code and APK path in one edit. Negatives become zero and a null path
     * becomes empty, matching the defaults the getters return when nothing is pending.
     */
    public static void setBetaPending(Context context, long releaseId, int code, String apkPath) {
        p(context).edit()
                .putLong(KEY_BETA_PENDING_RELEASE, Math.max(0L, releaseId))
                .putInt(KEY_BETA_PENDING_CODE, Math.max(0, code))
                .putString(KEY_BETA_PENDING_APK, apkPath == null ? "" : apkPath)
                .apply();
    }

    public static void setBetaPendingWaitPermission(Context context, boolean value) {
        p(context).edit().putBoolean(KEY_BETA_WAIT_PERMISSION, value).apply();
    }

    /**
     * Removes all four pending keys, the wait flag included, so every beta pending getter returns
     * its default afterwards.
     */
    public static void clearBetaPending(Context context) {
        p(context).edit()
                .remove(KEY_BETA_PENDING_RELEASE)
                .remove(KEY_BETA_PENDING_CODE)
                .remove(KEY_BETA_PENDING_APK)
                .remove(KEY_BETA_WAIT_PERMISSION)
                .apply();
    }

    private static final String KEY_LEGACY_PENDING_RELEASE = "pending_update_release_id";
    private static final String KEY_LEGACY_PENDING_CODE = "pending_update_code";
    private static final String KEY_LEGACY_PENDING_APK = "pending_update_apk";
    private static final String KEY_LEGACY_WAIT_PERMISSION = "pending_update_wait_permission";
    private static final String KEY_LEGACY_PENDING_FORCE = "pending_update_force";
    private static final String KEY_LEGACY_LAST_COMMAND = "last_update_command_release";

    /**
     * Removes the six pending_update and last_update keys, then deletes files named
     * gbsonkale-update-*.apk from the app's external Downloads files directory and from the
     * internal updates directory. The internal directory is also removed when nothing is left in
     * it. Any exception in the file steps is swallowed, so the key removal stands even if storage
     * can't be reached.
     */
    public static void purgeLegacyUpdaterState(Context context) {
        p(context).edit()
                .remove(KEY_LEGACY_PENDING_RELEASE)
                .remove(KEY_LEGACY_PENDING_CODE)
                .remove(KEY_LEGACY_PENDING_APK)
                .remove(KEY_LEGACY_WAIT_PERMISSION)
                .remove(KEY_LEGACY_PENDING_FORCE)
                .remove(KEY_LEGACY_LAST_COMMAND)
                .apply();
        try {
            // getExternalFilesDir can return null when external storage is not available;
            // deleteLegacyUpdateApks returns early on null.
            File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            deleteLegacyUpdateApks(external);
            File internal = new File(context.getFilesDir(), "updates");
            deleteLegacyUpdateApks(internal);
            if (internal.isDirectory()) {
                // listFiles returns null on an I/O error; here a null listing is handled the same
                // as an empty one.
                File[] leftover = internal.listFiles();
                if (leftover == null || leftover.length == 0) internal.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes only regular files whose names start with gbsonkale-update- and end in .apk.
     * Subdirectories and other files are left alone, and a failed delete is not reported.
     */
    private static void deleteLegacyUpdateApks(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file == null || !file.isFile()) continue;
            String name = file.getName();
            if (name.startsWith("gbsonkale-update-") && name.endsWith(".apk")) file.delete();
        }
    }

    /**
     * Overwrites the cache with exactly the given list, unlike cacheMemberNotifications, which
     * merges with what is stored. Invalid entries are dropped, and the rest are sorted newest id
     * first and cut to 150. The unread count is stored as passed, clamped at zero, and is not
     * derived from the list's read flags.
     */
    public static synchronized void replaceMemberNotifications(Context context, List<MemberNotification> notifications, int unreadCount) {
        List<MemberNotification> merged = new ArrayList<>();
        if (notifications != null) {
            for (MemberNotification item : notifications) if (item != null && item.id > 0) merged.add(item);
        }
        merged.sort((a, b) -> Long.compare(b.id, a.id));
        if (merged.size() > 150) merged = new ArrayList<>(merged.subList(0, 150));
        JSONArray array = new JSONArray();
        for (MemberNotification item : merged) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("type", item.type);
                object.put("title", item.title);
                object.put("message", item.message);
                object.put("url", item.url);
                // The read flag is stored as 1 or 0; cachedMemberNotifications treats only 1 as
                // read.
                object.put("is_read", item.read ? 1 : 0);
                object.put("created_at", item.createdAt);
                array.put(object);
            } catch (Exception ignored) {}
        }
        p(context).edit().putString(KEY_MEMBER_NOTIFICATION_CACHE, array.toString()).putInt(KEY_MEMBER_UNREAD_COUNT, Math.max(0, unreadCount)).apply();
    }

    /**
     * Merges incoming notifications into the stored ones by id, and an incoming entry replaces a
     * stored one with the same id, so its read flag wins over the local one. Example: stored 10
     * (unread) and 8, incoming 10 (read) and 12; the result is 12, then 10 marked read, then 8.
     */
    public static synchronized void cacheMemberNotifications(Context context, List<MemberNotification> notifications, int unreadCount) {
        Map<Long, MemberNotification> byId = new LinkedHashMap<>();
        for (MemberNotification item : cachedMemberNotifications(context)) {
            if (item != null && item.id > 0) byId.put(item.id, item);
        }
        if (notifications != null) {
            for (MemberNotification item : notifications) {
                if (item != null && item.id > 0) byId.put(item.id, item);
            }
        }
        List<MemberNotification> all = new ArrayList<>(byId.values());
        all.sort((a, b) -> Long.compare(b.id, a.id));
        if (all.size() > 150) all = new ArrayList<>(all.subList(0, 150));
        JSONArray array = new JSONArray();
        for (MemberNotification item : all) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("type", item.type);
                object.put("title", item.title);
                object.put("message", item.message);
                object.put("url", item.url);
                object.put("is_read", item.read ? 1 : 0);
                object.put("created_at", item.createdAt);
                array.put(object);
            } catch (Exception ignored) {}
        }
        p(context).edit()
                .putString(KEY_MEMBER_NOTIFICATION_CACHE, array.toString())
                .putInt(KEY_MEMBER_UNREAD_COUNT, Math.max(0, unreadCount))
                .apply();
    }

    /**
     * Parses the stored array with defaults for missing fields. Non-objects and ids of zero or
     * less are skipped, an unparsable string gives an empty list, and the result is sorted by id,
     * highest first.
     */
    public static List<MemberNotification> cachedMemberNotifications(Context context) {
        List<MemberNotification> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(p(context).getString(KEY_MEMBER_NOTIFICATION_CACHE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                long id = object.optLong("id", 0);
                if (id <= 0) continue;
                out.add(new MemberNotification(id, object.optString("type", "bildirim"), object.optString("title", "Bildirim"), object.optString("message", ""), object.optString("url", ""), object.optInt("is_read", 0) == 1, object.optString("created_at", "")));
            }
        } catch (Exception ignored) {}
        out.sort((a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /**
     * Rebuilds the list with the matching notification copied as read, then rewrites it through
     * replaceMemberNotifications; the unread count comes from the caller. Holding the class lock
     * across the read and the rewrite keeps the other synchronized writers out in between, and the
     * nested synchronized call reenters the same lock.
     */
    public static synchronized void markCachedMemberNotificationRead(Context context, long id, int unreadCount) {
        List<MemberNotification> updated = new ArrayList<>();
        for (MemberNotification item : cachedMemberNotifications(context)) {
            if (item.id == id && !item.read) {
                updated.add(new MemberNotification(item.id, item.type, item.title, item.message, item.url, true, item.createdAt));
            } else updated.add(item);
        }
        replaceMemberNotifications(context, updated, unreadCount);
    }

    /**
     * Entries already read are reused as they are; the others are copied with the read flag set.
     */
    public static synchronized void markAllCachedMemberNotificationsRead(Context context, int unreadCount) {
        List<MemberNotification> updated = new ArrayList<>();
        for (MemberNotification item : cachedMemberNotifications(context)) updated.add(item.read ? item : new MemberNotification(item.id, item.type, item.title, item.message, item.url, true, item.createdAt));
        replaceMemberNotifications(context, updated, unreadCount);
    }

    /**
     * Drops the entry with this id; if none matches, the list is rewritten unchanged and only the
     * count is updated.
     */
    public static synchronized void deleteCachedMemberNotification(Context context, long id, int unreadCount) {
        List<MemberNotification> updated = new ArrayList<>();
        for (MemberNotification item : cachedMemberNotifications(context)) if (item.id != id) updated.add(item);
        replaceMemberNotifications(context, updated, unreadCount);
    }

    /**
     * Keeps only unread entries, and the count is taken from the caller.
     */
    public static synchronized void deleteReadCachedMemberNotifications(Context context, int unreadCount) {
        List<MemberNotification> updated = new ArrayList<>();
        for (MemberNotification item : cachedMemberNotifications(context)) if (!item.read) updated.add(item);
        replaceMemberNotifications(context, updated, unreadCount);
    }

    /**
     * Empties the cache and sets the count to zero in one edit; the last member notification id is
     * not touched.
     */
    public static synchronized void clearCachedMemberNotifications(Context context) {
        p(context).edit().putString(KEY_MEMBER_NOTIFICATION_CACHE, "[]").putInt(KEY_MEMBER_UNREAD_COUNT, 0).apply();
    }

    /**
     * A negative stored value reads as zero.
     */
    public static int memberUnreadCount(Context context) {
        return Math.max(0, p(context).getInt(KEY_MEMBER_UNREAD_COUNT, 0));
    }

    public static void setMemberUnreadCount(Context context, int count) {
        p(context).edit().putInt(KEY_MEMBER_UNREAD_COUNT, Math.max(0, count)).apply();
    }

    public static long lastMemberNotificationId(Context context) {
        return p(context).getLong(KEY_LAST_MEMBER_NOTIFICATION, 0L);
    }

    /**
     * Negative ids are clamped to zero, the same value returned when nothing is stored.
     */
    public static void setLastMemberNotificationId(Context context, long id) {
        p(context).edit().putLong(KEY_LAST_MEMBER_NOTIFICATION, Math.max(0L, id)).apply();
    }

    /**
     * Joins seven fields in a fixed order. isSaved and toggleSaved read the URL at index 1, and
     * savedNews maps fields back by index, so changing the order breaks the reading of records
     * already stored.
     */
    private static String serialize(NewsItem item) {
        return clean(item.title) + SEP + clean(item.url) + SEP + clean(item.summary) + SEP + clean(item.category) + SEP + clean(item.categorySlug) + SEP + clean(item.imageUrl) + SEP + clean(item.publishedAt);
    }

    /**
     * Null becomes empty and any separator inside a field becomes a space, so one field can never
     * split a record into extra parts.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace(SEP, " ");
    }
}
