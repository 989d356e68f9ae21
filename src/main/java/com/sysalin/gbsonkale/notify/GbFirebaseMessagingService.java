/*
 * Receives Firebase Cloud Messaging events. A new token is stored and then reported through
 * DeviceRepository.sync on a background thread. Each data message becomes a notification. Messages
 * of kind device or announcement that carry a record ID are also cached as an AppAlert, so they
 * appear alongside alerts fetched elsewhere.
 */
package com.sysalin.gbsonkale.notify;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.net.DeviceRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GbFirebaseMessagingService extends FirebaseMessagingService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token == null || token.trim().isEmpty()) return;
        AppPrefs.setFcmToken(getApplicationContext(), token);
        executor.execute(() -> {
            try {
                DeviceRepository.sync(getApplicationContext());
            } catch (Exception ignored) {
                // Sync failures are ignored.
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        String title = clean(data.get("title"), "GB Son Kale");
        String body = clean(data.get("body"), "Yeni bildiriminiz var.");
        String url = clean(data.get("target_url"), "");
        // A message with no kind is treated as device, so it is cached whenever it has a record
        // ID.
        String kind = clean(data.get("kind"), "device");
        String priority = clean(data.get("priority"), "normal");
        long recordId = parseLong(data.get("record_id"));
        if (("device".equals(kind) || "announcement".equals(kind)) && recordId > 0) {
            AppAlert alert = new AppAlert(recordId, title, body, url, priority, clean(data.get("created_at"), ""));
            AppPrefs.cacheAlerts(this, Collections.singletonList(alert));
        }
        // Taking the value modulo 1,900,000,000 keeps it within int range: record 42 gives 42, and
        // record 1,900,000,042 also gives 42. Without a record ID the clock is used instead.
        int notificationId = (int) (recordId > 0 ? recordId % 1_900_000_000L : System.currentTimeMillis() % 1_900_000_000L);
        NotificationHelper.showFcmPush(this, title, body, url, kind, notificationId);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private static String clean(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Null, blank, padded or non-numeric input yields 0, which the caller treats as having no
     * record.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "0" : value);
        } catch (Exception e) {
            return 0L;
        }
    }
}
