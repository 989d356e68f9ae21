/*
 * Registers this install with the mobile_app resource, sending the stored identifiers together
 * with device and app build details. It saves any device token the server returns. sync makes one
 * request. If the server rejects device verification, it clears the stored device token and
 * retries exactly once. Any failure after that surfaces as an IllegalStateException carrying the
 * server's message.
 */
package com.sysalin.gbsonkale.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DeviceRepository {
    private DeviceRepository() {}

    /**
     * Network, JSON and package lookup errors from request propagate unchanged, and the retry
     * happens only for the verification message.
     */
    public static void sync(Context context) throws Exception {
        JSONObject obj = request(context);
        if (!obj.optBoolean("ok", false)) {
            String message = obj.optString("message", "Cihaz bilgisi eşitlenemedi.");
            // Device verification failed: drop the stored device token and register once more.
            if (message.toLowerCase().contains("cihaz doğrulaması")) {
                AppPrefs.clearDeviceToken(context);
                // The retry rebuilds the whole form, so it reads the device token again after
                // clearing it.
                obj = request(context);
            }
        }
        // Checks whichever reply is current, either the first one or the retry.
        if (!obj.optBoolean("ok", false)) {
            throw new IllegalStateException(obj.optString("message", "Cihaz bilgisi eşitlenemedi."));
        }
        String token = obj.optString("device_token", "").trim();
        // A blank token is not stored, so an ok reply without a token leaves any previously saved
        // token in place.
        if (!token.isEmpty()) AppPrefs.setDeviceToken(context, token);
    }

    private static JSONObject request(Context context) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("action", "register");
        form.put("install_id", AppPrefs.installationId(context));
        form.put("device_token", AppPrefs.deviceToken(context));
        form.put("member_token", AppPrefs.memberToken(context));
        form.put("fcm_token", AppPrefs.fcmToken(context));
        // Build fields are null-guarded so that no form value is null.
        form.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        form.put("model", Build.MODEL == null ? "" : Build.MODEL);
        form.put("device_name", Build.DEVICE == null ? "" : Build.DEVICE);
        form.put("android_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        form.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        // Looking up the app's own package can throw NameNotFoundException, which propagates out
        // of sync.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28 (P) onward. Older releases use the int versionCode
        // field, which is widened to long.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        form.put("version_code", String.valueOf(versionCode));
        form.put("version_name", packageInfo.versionName == null ? "" : packageInfo.versionName);
        String raw = Http.postFormJson("https://service.example/api/v1/?resource=mobile_app", form);
        return new JSONObject(raw);
    }
}
