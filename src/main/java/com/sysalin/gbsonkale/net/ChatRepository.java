/*
 * Wraps the chat API. Each public method builds a form that starts with the trimmed token from
 * base, posts it through request to a resource named by a fixed action string, and maps the JSON
 * reply into holder classes with public fields. request throws IllegalStateException unless the
 * reply has ok=true, so callers only ever receive data from successful replies. All parsing uses
 * opt* lookups with defaults, so a missing or mistyped field becomes a default value rather than
 * an exception. bootstrap returns the rooms, the actor, the poll interval and the default room.
 * messages and notifications page forward from an afterId cursor.
 */
package com.sysalin.gbsonkale.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatRepository {
    private ChatRepository() {}

    /**
     * The reply is already checked for ok by request. Every field below falls back to the same
     * default as the Bootstrap field it fills, so an empty reply yields a disabled bootstrap with
     * no rooms.
     */
    public static Bootstrap bootstrap(String token) throws Exception {
        JSONObject obj = request("chat_bootstrap", base(token));
        Bootstrap out = new Bootstrap();
        out.enabled = obj.optBoolean("enabled", false);
        out.blocked = obj.optBoolean("blocked", false);
        out.message = obj.optString("message", "");
        // Sets a floor on the poll interval and none on the ceiling: a missing poll_ms gives 3500,
        // 800 becomes 1500, and 10000 stays 10000.
        out.pollMs = Math.max(1500, obj.optInt("poll_ms", 3500));
        out.defaultRoomId = obj.optInt("default_room_id", 0);
        // parseActor accepts null and returns a default Actor, so a reply without an actor object
        // still yields a non-null actor.
        out.actor = parseActor(obj.optJSONObject("actor"));
        out.rooms = parseRooms(obj.optJSONArray("rooms"));
        out.participants = parseParticipants(obj.optJSONArray("participants"));
        return out;
    }

    /**
     * Returns a Batch whose room is always null here; only join fills it.
     */
    public static Batch messages(String token, int roomId, long afterId) throws Exception {
        Map<String, String> form = base(token);
        form.put("room_id", String.valueOf(roomId));
        // A negative cursor is sent as 0, for example afterId -1 becomes "0".
        form.put("after_id", String.valueOf(Math.max(0L, afterId)));
        JSONObject obj = request("chat_messages", form);
        return new Batch(parseMessages(obj.optJSONArray("messages")), parseParticipants(obj.optJSONArray("participants")));
    }

    /**
     * Only this method clamps roomId to at least 0. messages and send pass it through unchanged.
     * nz turns a null password or access code into "" and trims the rest, so surrounding spaces
     * never reach the server.
     */
    public static Batch join(String token, int roomId, String password, String accessCode) throws Exception {
        Map<String, String> form = base(token);
        form.put("room_id", String.valueOf(Math.max(0, roomId)));
        form.put("password", nz(password));
        form.put("access_code", nz(accessCode));
        JSONObject obj = request("chat_join", form);
        JSONObject room = obj.optJSONObject("room");
        Batch out = new Batch(parseMessages(obj.optJSONArray("messages")), parseParticipants(obj.optJSONArray("participants")));
        // room is set only when the reply carries a room object. Otherwise Batch.room stays null
        // and callers must handle that.
        if (room != null) out.room = parseRoom(room);
        return out;
    }

    /**
     * Returns the id the server assigned, or 0 when the reply has no id. The message is trimmed by
     * nz before sending, so "  hi " is sent as "hi".
     */
    public static long send(String token, int roomId, String message) throws Exception {
        Map<String, String> form = base(token);
        form.put("room_id", String.valueOf(roomId));
        form.put("message", nz(message));
        JSONObject obj = request("chat_send", form);
        return obj.optLong("id", 0L);
    }

    /**
     * action is sent exactly as given, without trimming, and the reply body is ignored beyond the
     * ok check in request. Negative minutes are sent as 0.
     */
    public static void moderateMessage(String token, long messageId, String action, int minutes, String reason) throws Exception {
        Map<String, String> form = base(token);
        form.put("message_id", String.valueOf(messageId));
        form.put("moderation_action", action);
        form.put("duration_minutes", String.valueOf(Math.max(0, minutes)));
        form.put("reason", nz(reason));
        request("chat_moderate", form);
    }

    /**
     * Posts to the same resource as moderateMessage. The two differ only in sending
     * participant_key instead of message_id, and the key is trimmed.
     */
    public static void moderateParticipant(String token, String key, String action, int minutes, String reason) throws Exception {
        Map<String, String> form = base(token);
        form.put("participant_key", nz(key));
        form.put("moderation_action", action);
        form.put("duration_minutes", String.valueOf(Math.max(0, minutes)));
        form.put("reason", nz(reason));
        request("chat_moderate", form);
    }

    /**
     * limit is clamped to 1..50: 0 becomes 1, 200 becomes 50, and 20 stays 20.
     */
    public static ChatNoticeBatch notifications(String token, long afterId, int limit) throws Exception {
        Map<String, String> form = base(token);
        form.put("after_id", String.valueOf(Math.max(0L, afterId)));
        form.put("limit", String.valueOf(Math.max(1, Math.min(50, limit))));
        JSONObject obj = request("chat_notifications", form);
        List<ChatNotice> items = new ArrayList<>();
        JSONArray array = obj.optJSONArray("messages");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Array entries that are not JSON objects are skipped instead of failing the whole
                // batch.
                if (item == null) continue;
                ChatNotice notice = new ChatNotice();
                notice.id = item.optLong("id", 0L);
                notice.roomId = item.optInt("room_id", 0);
                notice.roomName = item.optString("room_name", "Sohbet");
                notice.name = item.optString("name", "Üye");
                notice.roleLabel = item.optString("role_label", "");
                notice.text = item.optString("message", "");
                notice.createdAt = item.optString("created_at", "");
                // A notice is kept only when both its id and its room id are positive. Entries
                // with either missing or 0 are dropped silently.
                if (notice.id > 0L && notice.roomId > 0) items.add(notice);
            }
        }
        // latestId takes the server's latest_id. When that field is absent it falls back to the
        // afterId passed in, and it never goes below 0, so afterId -5 with no latest_id gives 0.
        return new ChatNoticeBatch(items, Math.max(0L, obj.optLong("latest_id", afterId)));
    }

    /**
     * The action is appended to the URL without encoding, which works because every caller passes
     * a fixed literal. new JSONObject throws if the body is not a JSON object. A reply without
     * ok=true throws with the server's trimmed message, or with the fixed fallback text when that
     * message is missing or blank.
     */
    private static JSONObject request(String action, Map<String, String> form) throws Exception {
        String raw = Http.postFormJson("https://service.example/api/v1/?resource=" + action, form);
        JSONObject obj = new JSONObject(raw);
        if (!obj.optBoolean("ok", false)) {
            String msg = obj.optString("message", "Sohbet isteği tamamlanamadı.").trim();
            throw new IllegalStateException(msg.isEmpty() ? "Sohbet isteği tamamlanamadı." : msg);
        }
        return obj;
    }

    /**
     * LinkedHashMap keeps insertion order, so the token is always the first form field and later
     * puts follow it.
     */
    private static Map<String, String> base(String token) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("token", nz(token));
        return out;
    }

    /**
     * Maps null to "" and trims everything else, so no form value built with it is ever null.
     */
    private static String nz(String value) { return value == null ? "" : value.trim(); }

    /**
     * Returns a default Actor for a null object. Its field defaults match the fallbacks used
     * below, so a missing actor and an empty actor look the same.
     */
    private static Actor parseActor(JSONObject obj) {
        Actor out = new Actor();
        if (obj == null) return out;
        out.name = obj.optString("name", "");
        out.role = obj.optString("role", "member");
        out.roleLabel = obj.optString("role_label", "Üye");
        out.canModerate = obj.optBoolean("can_moderate", false);
        out.actions = parseStrings(obj.optJSONArray("moderation_actions"));
        return out;
    }

    /**
     * Entries that are not objects are skipped, and the server's order is kept.
     */
    private static List<Room> parseRooms(JSONArray array) {
        List<Room> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) out.add(parseRoom(obj));
        }
        return out;
    }

    private static Room parseRoom(JSONObject obj) {
        Room out = new Room();
        out.id = obj.optInt("id", 0);
        out.name = obj.optString("name", "Sohbet");
        // The server's room_type key fills the type field, and a missing value defaults to
        // "public".
        out.type = obj.optString("room_type", "public");
        out.locked = obj.optBoolean("locked", false);
        return out;
    }

    /**
     * Unlike notifications, messages with id 0 are kept here. Only non-object entries are skipped.
     */
    private static List<Message> parseMessages(JSONArray array) {
        List<Message> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            Message item = new Message();
            item.id = obj.optLong("id", 0L);
            item.name = obj.optString("name", "Üye");
            item.role = obj.optString("role", "member");
            item.roleLabel = obj.optString("role_label", "Üye");
            item.text = obj.optString("message", "");
            item.createdAt = obj.optString("created_at", "");
            item.mine = obj.optBoolean("mine", false);
            item.canModerate = obj.optBoolean("can_moderate", false);
            item.actions = parseStrings(obj.optJSONArray("allowed_actions"));
            out.add(item);
        }
        return out;
    }

    /**
     * Participants are kept even with an empty key. moderateParticipant would then send an empty
     * participant_key.
     */
    private static List<Participant> parseParticipants(JSONArray array) {
        List<Participant> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            Participant item = new Participant();
            item.key = obj.optString("key", "");
            item.name = obj.optString("name", "Üye");
            item.role = obj.optString("role", "member");
            item.roleLabel = obj.optString("role_label", "Üye");
            item.self = obj.optBoolean("is_self", false);
            item.canModerate = obj.optBoolean("can_moderate", false);
            item.actions = parseStrings(obj.optJSONArray("allowed_actions"));
            out.add(item);
        }
        return out;
    }

    /**
     * Keeps array order and drops empty entries, so ["ban", "", "mute"] yields ["ban", "mute"]. A
     * null array yields an empty list.
     */
    private static List<String> parseStrings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * The field defaults here match the fallbacks in parseActor.
     */
    public static final class Actor {
        public String name = ""; public String role = "member"; public String roleLabel = "Üye"; public boolean canModerate = false; public List<String> actions = new ArrayList<>();
    }
    public static final class Room {
        public int id = 0; public String name = "Sohbet"; public String type = "public"; public boolean locked = false;
        /**
         * Shows a lock prefix before the name for locked rooms, for example "🔒 " followed by the
         * name.
         */
        @Override public String toString() { return (locked ? "🔒 " : "") + name; }
    }
    /**
     * The pollMs default of 3500 is already above the 1500 floor that bootstrap applies.
     */
    public static final class Bootstrap {
        public boolean enabled = false; public boolean blocked = false; public String message = ""; public int pollMs = 3500; public int defaultRoomId = 0; public Actor actor = new Actor(); public List<Room> rooms = new ArrayList<>(); public List<Participant> participants = new ArrayList<>();
    }
    public static final class Participant {
        public String key = ""; public String name = "Üye"; public String role = "member"; public String roleLabel = "Üye"; public boolean self = false; public boolean canModerate = false; public List<String> actions = new ArrayList<>();
        /**
         * Displays the name and the role label joined by a middle dot.
         */
        @Override public String toString() { return name + " · " + roleLabel; }
    }
    public static final class Message {
        public long id = 0L; public String name = "Üye"; public String role = "member"; public String roleLabel = "Üye"; public String text = ""; public String createdAt = ""; public boolean mine = false; public boolean canModerate = false; public List<String> actions = new ArrayList<>();
    }
    /**
     * room is left null by the constructor and is filled only by join.
     */
    public static final class Batch {
        public Room room; public List<Message> messages; public List<Participant> participants;
        public Batch(List<Message> messages, List<Participant> participants) { this.messages = messages; this.participants = participants; }
    }

    public static final class ChatNotice {
        public long id = 0L; public int roomId = 0; public String roomName = "Sohbet"; public String name = "Üye"; public String roleLabel = ""; public String text = ""; public String createdAt = "";
    }

    /**
     * latestId is either the server's latest_id or the afterId the caller passed, and it is never
     * negative.
     */
    public static final class ChatNoticeBatch {
        public final List<ChatNotice> items; public final long latestId;
        public ChatNoticeBatch(List<ChatNotice> items, long latestId) { this.items = items; this.latestId = latestId; }
    }
}
