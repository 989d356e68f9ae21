/*
 * Fetches in-app alerts from the server's app_alerts resource. Both public calls build a GET URL
 * carrying the installation ID and device token from AppPrefs, send it with Http.get, and turn the
 * JSON array reply into AppAlert objects.
 */
package com.sysalin.gbsonkale.net;

import android.content.Context;

import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppAlertRepository {
    private AppAlertRepository() {}

    /**
     * Asks for up to 50 alerts newer than afterId; a negative ID is sent as 0, so -5 becomes
     * after_id=0.
     */
    public static List<AppAlert> fetchAfter(Context context, long afterId) throws Exception {
        return parse(Http.get(url(context, "&after_id=" + Math.max(0L, afterId) + "&limit=50")));
    }

    /**
     * Asks for up to 100 past alerts through history=1, with no last-seen ID.
     */
    public static List<AppAlert> fetchHistory(Context context) throws Exception {
        return parse(Http.get(url(context, "&history=1&limit=100")));
    }

    private static String url(Context context, String extra) {
        String install = AppPrefs.installationId(context);
        String token = AppPrefs.deviceToken(context);
        return "https://news-app.example/api/v1/?resource=app_alerts"
                + "&install_id=" + enc(install)
                + "&device_token=" + enc(token)
                + extra;
    }

    /**
     * URL-encodes a query value as UTF-8; null becomes an empty value, and an encoding failure
     * also gives an empty string instead of an exception.
     */
    private static String enc(String value) {
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /**
     * Throws if the body is not a JSON array. Items that are not objects, have an id of 0 or less,
     * or have a blank message are dropped, and a blank title is replaced with a fixed app name.
     */
    private static List<AppAlert> parse(String body) throws Exception {
        JSONArray array = new JSONArray(body);
        List<AppAlert> alerts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            long id = item.optLong("id", 0L);
            String title = item.optString("title", "").trim();
            String message = item.optString("message", "").trim();
            if (id <= 0L || message.isEmpty()) continue;
            alerts.add(new AppAlert(
                    id,
                    title.isEmpty() ? "GB Son Kale" : title,
                    message,
                    item.optString("target_url", "").trim(),
                    item.optString("priority", "normal").trim(),
                    item.optString("created_at", "").trim()
            ));
        }
        return alerts;
    }
}
