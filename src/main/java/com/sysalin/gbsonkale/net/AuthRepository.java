/*
 * Talks to the member_auth endpoint for login, registration, session checks, a health probe and
 * logout. Each action appends its name to the shared API prefix and POSTs a form through
 * Http.postFormJson; health instead uses a GET. Replies pass through jsonObject, which rejects
 * bodies that are not JSON. An ok:false reply becomes an IllegalStateException carrying the
 * server's message or a fixed fallback. Successful login and register replies are turned into a
 * Session by parseSession.
 */
package com.sysalin.gbsonkale.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthRepository {
    private static final String API = "https://news-app.example/api/v1/?resource=member_auth&action=";

    /**
     * Token and member details for a signed-in user; null strings become empty.
     */
    public static final class Session {
        public final String token;
        public final long id;
        public final String name;
        public final String email;

        public Session(String token, long id, String name, String email) {
            this.token = token == null ? "" : token;
            this.id = id;
            this.name = name == null ? "" : name;
            this.email = email == null ? "" : email;
        }
    }

    private AuthRepository() {}

    /**
     * The trimmed identifier is sent twice, under email and under identifier, while the password
     * is sent untrimmed, so leading or trailing spaces stay part of it.
     */
    public static Session login(String identifier, String password) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("email", identifier == null ? "" : identifier.trim());
        p.put("identifier", identifier == null ? "" : identifier.trim());
        p.put("password", password == null ? "" : password);
        String json = Http.postFormJson(API + "login", p);
        return parseSession(json);
    }

    /**
     * Trims name and email but sends the password and its confirmation exactly as typed;
     * parseSession requires the reply to hold a token and a member object.
     */
    public static Session register(String name, String email, String password, String confirmation) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("name", name == null ? "" : name.trim());
        p.put("email", email == null ? "" : email.trim());
        p.put("password", password == null ? "" : password);
        p.put("password_confirmation", confirmation == null ? "" : confirmation);
        String json = Http.postFormJson(API + "register", p);
        return parseSession(json);
    }

    /**
     * Validates an existing token. The reply carries no new token, so the returned Session reuses
     * the one passed in; a missing member object throws.
     */
    public static Session me(String token) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("token", token == null ? "" : token.trim());
        String json = Http.postFormJson(API + "me", p);
        JSONObject root = jsonObject(json);
        if (!root.optBoolean("ok", false)) {
            throw new IllegalStateException(serverMessage(root, "Oturum doğrulanamadı."));
        }
        JSONObject member = root.optJSONObject("member");
        if (member == null) throw new IllegalStateException("Üye bilgisi alınamadı.");
        return new Session(token, member.optLong("id", 0L), member.optString("name", ""), member.optString("email", ""));
    }

    /**
     * True only when the reply has ok true and also members_table true, with a missing flag
     * counting as false; network or parse failures propagate as exceptions.
     */
    public static boolean health() throws Exception {
        String json = Http.getJson(API + "health");
        JSONObject root = jsonObject(json);
        return root.optBoolean("ok", false) && root.optBoolean("members_table", false);
    }

    /**
     * Best-effort: a null or blank token returns at once, and any failure of the request is
     * swallowed, so this method never throws.
     */
    public static void logout(String token) {
        if (token == null || token.trim().isEmpty()) return;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("token", token.trim());
            Http.postFormJson(API + "logout", p);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires ok true plus a non-empty token and a member object; member id, name and email
     * default to 0 or empty when absent.
     */
    private static Session parseSession(String json) throws Exception {
        JSONObject root = jsonObject(json);
        if (!root.optBoolean("ok", false)) {
            throw new IllegalStateException(serverMessage(root, "İşlem tamamlanamadı."));
        }
        String token = root.optString("token", "").trim();
        JSONObject member = root.optJSONObject("member");
        if (token.isEmpty() || member == null) {
            throw new IllegalStateException("Sunucu oturum bilgisi döndürmedi.");
        }
        return new Session(token, member.optLong("id", 0L), member.optString("name", ""), member.optString("email", ""));
    }

    /**
     * Trims the body and requires it to start with "{"; a null body counts as empty. A body
     * holding HTML markers gets a separate message from other non-JSON text.
     */
    private static JSONObject jsonObject(String json) throws Exception {
        String clean = json == null ? "" : json.trim();
        if (!clean.startsWith("{")) {
            if (clean.contains("<!DOCTYPE") || clean.contains("<html")) {
                throw new IllegalStateException("Sunucuda mobil üyelik API'si etkin değil. Siteye üyelik API güncellemesini yükleyin.");
            }
            throw new IllegalStateException("Sunucudan geçersiz üyelik yanıtı geldi.");
        }
        return new JSONObject(clean);
    }

    /**
     * Prefers message, then error, then the fallback; a blank value counts as missing.
     */
    private static String serverMessage(JSONObject root, String fallback) {
        String message = root.optString("message", "").trim();
        if (message.isEmpty()) message = root.optString("error", "").trim();
        return message.isEmpty() ? fallback : message;
    }
}
