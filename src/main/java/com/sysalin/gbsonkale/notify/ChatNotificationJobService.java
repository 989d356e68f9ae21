/*
 * Polls for new chat messages and posts up to eight notifications per run. It then re-arms itself
 * through ChatSyncScheduler, forming a chain of one-off jobs instead of a periodic one. The
 * highest message ID seen is kept in AppPrefs, so each run asks only for newer messages.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.net.ChatRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatNotificationJobService extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(() -> {
            boolean retry = false;
            try {
                if (!AppPrefs.chatNotificationsEnabled(this) || !AppPrefs.isLoggedIn(this)) {
                    ChatSyncScheduler.cancel(this);
                    return;
                }
                long lastId = AppPrefs.lastChatMessageId(this);
                ChatRepository.ChatNoticeBatch batch = ChatRepository.notifications(AppPrefs.memberToken(this), lastId, 30);
                long max = Math.max(lastId, batch.latestId);
                // On the first run lastId is 0, so nothing is shown and only batch.latestId is
                // stored as the starting point; this keeps old history from flooding the tray.
                if (lastId > 0) {
                    int notificationId = (int) (1200000000L + (System.currentTimeMillis() & 0x3fffffffL));
                    int shown = 0;
                    for (ChatRepository.ChatNotice item : batch.items) {
                        max = Math.max(max, item.id);
                        if (shown < 8 && NotificationHelper.showChatNotification(this, item, notificationId++)) shown++;
                    }
                }
                if (max > 0) AppPrefs.setLastChatMessageId(this, max);
            } catch (Exception ignored) {
                retry = true;
            } finally {
                // jobFinished runs before scheduleNext because scheduling the same job ID while
                // that job is still running would stop it.
                jobFinished(params, retry);
                if (AppPrefs.chatNotificationsEnabled(this) && AppPrefs.isLoggedIn(this)) {
                    // A failed run waits two minutes before the next attempt, a normal run one
                    // minute.
                    ChatSyncScheduler.scheduleNext(this, retry ? 120000L : Config.CHAT_JOB_INTERVAL_MS);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return AppPrefs.chatNotificationsEnabled(this) && AppPrefs.isLoggedIn(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
