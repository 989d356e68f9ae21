/*
 * Drives the member_notifications resource, where every call posts the trimmed token plus an
 * action name. fetch lists notifications after a cursor and returns them with the unread count.
 * The count, mark and delete actions return only the server's updated unread count. Every reply
 * passes through requireOk, which throws IllegalStateException unless ok is true, and every unread
 * count is clamped at 0.
 */
package com.sysalin.gbsonkale.net;

import com.sysalin.gbsonkale.model.MemberNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemberNotificationRepository {
    private MemberNotificationRepository() {}

    /**
     * afterId is sent as at least 0, and limit is clamped to 1..150, so 500 becomes 150 and 0
     * becomes 1.
     */
    public static Result fetch(String token, long afterId, int limit) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "list");
        form.put("after_id", String.valueOf(Math.max(0L, afterId)));
        form.put("limit", String.valueOf(Math.max(1, Math.min(150, limit))));
        return parse(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
    }

    public static int count(String token) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "count");
        JSONObject obj = requireOk(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
        // A negative or missing unread_count reads as 0.
        return Math.max(0, obj.optInt("unread_count", 0));
    }

    /**
     * A negative id is sent as 0, the same value markAllRead sends.
     */
    public static int markRead(String token, long id) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "mark_read");
        form.put("id", String.valueOf(Math.max(0L, id)));
        JSONObject obj = requireOk(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
        return Math.max(0, obj.optInt("unread_count", 0));
    }

    /**
     * Delegates to markRead with id 0, so both calls send an identical form.
     */
    public static int markAllRead(String token) throws Exception {
        return markRead(token, 0L);
    }

    /**
     * Like markRead, a negative id is sent as 0 and the updated unread count is returned.
     */
    public static int deleteOne(String token, long id) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "delete");
        form.put("id", String.valueOf(Math.max(0L, id)));
        JSONObject obj = requireOk(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
        return Math.max(0, obj.optInt("unread_count", 0));
    }

    /**
     * Sends only the delete_read action with the token; no id is involved.
     */
    public static int deleteRead(String token) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "delete_read");
        JSONObject obj = requireOk(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
        return Math.max(0, obj.optInt("unread_count", 0));
    }

    public static int deleteAll(String token) throws Exception {
        Map<String, String> form = base(token);
        form.put("action", "delete_all");
        JSONObject obj = requireOk(Http.postFormJson("https://service.example/api/v1/?resource=member_notifications", form));
        return Math.max(0, obj.optInt("unread_count", 0));
    }

    private static Map<String, String> base(String token) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("token", token == null ? "" : token.trim());
        return out;
    }

    /**
     * Skips entries that are not objects or that have a non-positive id. is_read counts as read
     * only when optInt yields 1, so 0 or a missing value reads as unread.
     */
    private static Result parse(String raw) throws Exception {
        JSONObject obj = requireOk(raw);
        List<MemberNotification> items = new ArrayList<>();
        JSONArray array = obj.optJSONArray("notifications");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                long id = item.optLong("id", 0L);
                if (id <= 0L) continue;
                items.add(new MemberNotification(
                        id,
                        item.optString("type", "bildirim"),
                        item.optString("title", "Bildirim"),
                        item.optString("message", ""),
                        item.optString("url", ""),
                        item.optInt("is_read", 0) == 1,
                        item.optString("created_at", "")));
            }
        }
        return new Result(items, Math.max(0, obj.optInt("unread_count", 0)));
    }

    private static JSONObject requireOk(String raw) throws Exception {
        // A null or blank body is parsed as "{}". That object has no ok field, so the caller gets
        // the fallback message instead of a JSON parse error.
        JSONObject obj = new JSONObject(raw == null || raw.trim().isEmpty() ? "{}" : raw);
        if (!obj.optBoolean("ok", false)) {
            String message = obj.optString("message", "Bildirim isteği tamamlanamadı.").trim();
            throw new IllegalStateException(message.isEmpty() ? "Bildirim isteği tamamlanamadı." : message);
        }
        return obj;
    }

    /**
     * items keeps the server's order minus the skipped entries, and unreadCount is never negative.
     */
    public static final class Result {
        public final List<MemberNotification> items; public final int unreadCount;
        public Result(List<MemberNotification> items, int unreadCount) { this.items = items; this.unreadCount = unreadCount; }
    }
}
