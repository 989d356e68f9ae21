/*
 * Schedules the single persisted one-off job that drives chat polling. Every call reuses one job
 * ID, so update, runSoon and the service's own rescheduling all replace whatever run was pending.
 * Both entry points cancel the job when chat notifications are off or no member is logged in.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.prefs.AppPrefs;

public final class ChatSyncScheduler {
    private ChatSyncScheduler() {}

    public static void update(Context context) {
        if (AppPrefs.chatNotificationsEnabled(context) && AppPrefs.isLoggedIn(context)) {
            scheduleNext(context, Config.CHAT_JOB_INTERVAL_MS);
        } else {
            cancel(context);
        }
    }

    public static void runSoon(Context context) {
        if (AppPrefs.chatNotificationsEnabled(context) && AppPrefs.isLoggedIn(context)) {
            scheduleNext(context, 1_200L);
        } else {
            cancel(context);
        }
    }

    public static void scheduleNext(Context context, long delayMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // The latency is floored at one second, but the deadline uses the raw argument. For
        // example, 60000 gives a 60 s latency and a 105 s deadline, and 1200 gives 1.2 s and 46.2
        // s.
        long delay = Math.max(1_000L, delayMillis);
        JobInfo job = new JobInfo.Builder(Config.CHAT_JOB_ID, new ComponentName(context, ChatNotificationJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delay)
                .setOverrideDeadline(Math.max(30_000L, 45_000L + delayMillis))
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(Config.CHAT_JOB_ID);
    }
}
