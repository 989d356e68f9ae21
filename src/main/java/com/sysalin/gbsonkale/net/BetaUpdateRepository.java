/*
 * Checks the server's mobile_app resource for an available beta build. request posts a beta_check
 * form with the installation, device and member tokens from AppPrefs, plus device and
 * installed-version details. check reads the reply, stores any device token returned, and builds a
 * BetaUpdate.
 */
package com.sysalin.gbsonkale.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.sysalin.gbsonkale.model.BetaUpdate;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BetaUpdateRepository {
    private BetaUpdateRepository() {}

    /**
     * If the first reply fails with a message containing a Turkish device-verification phrase,
     * matched in lower case, the stored device token is cleared and the request is sent exactly
     * once more; if that also fails, the server's message is thrown.
     */
    public static BetaUpdate check(Context context) throws Exception {
        JSONObject root = request(context);
        if (!root.optBoolean("ok", false)) {
            if (root.optString("message", "Beta güncelleme sunucusuna bağlanılamadı.").toLowerCase().contains("cihaz doğrulaması")) {
                AppPrefs.clearDeviceToken(context);
                root = request(context);
            }
        }
        if (!root.optBoolean("ok", false)) {
            throw new IllegalStateException(root.optString("message", "Beta güncelleme sunucusuna bağlanılamadı."));
        }

        // A non-empty device_token in the reply replaces the stored one, so later calls here and
        // in AppAlertRepository send it.
        String token = root.optString("device_token", "").trim();
        if (!token.isEmpty()) AppPrefs.setDeviceToken(context, token);

        JSONObject item = root.optJSONObject("beta_update");
        // No beta_update object, or available false, gives BetaUpdate.none() instead of null.
        if (item == null || !item.optBoolean("available", false)) return BetaUpdate.none();

        return new BetaUpdate(
                true,
                item.optLong("release_id", 0L),
                item.optInt("version_code", 0),
                item.optString("version_name", ""),
                item.optString("title", "Yeni beta sürüm hazır"),
                item.optString("notes", ""),
                item.optString("apk_url", ""),
                item.optString("apk_sha256", ""),
                item.optLong("apk_size", 0L)
        );
    }

    /**
     * The form keeps insertion order, and null Build strings are sent as empty values.
     */
    private static JSONObject request(Context context) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("action", "beta_check");
        form.put("install_id", AppPrefs.installationId(context));
        form.put("device_token", AppPrefs.deviceToken(context));
        form.put("member_token", AppPrefs.memberToken(context));
        form.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        form.put("model", Build.MODEL == null ? "" : Build.MODEL);
        form.put("device_name", Build.DEVICE == null ? "" : Build.DEVICE);
        form.put("android_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        form.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));

        // getLongVersionCode exists from API 28 (P) on; older releases read the int versionCode
        // field.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        form.put("version_code", String.valueOf(versionCode));
        form.put("version_name", packageInfo.versionName == null ? "" : packageInfo.versionName);

        return new JSONObject(Http.postFormJson("https://news-app.example/api/v1/?resource=mobile_app", form));
    }
}
