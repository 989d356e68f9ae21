/*
 * Registers the jobs that run NewsJobService: a persisted job every 15 minutes on any network, and
 * a one-off run within one to five seconds. Separate IDs keep the one-off run from replacing the
 * periodic job.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.sysalin.gbsonkale.Config;

public final class NewsSyncScheduler {
    private NewsSyncScheduler() {}

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(Config.JOB_ID, new ComponentName(context, NewsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Config.JOB_INTERVAL_MS)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    public static void runSoon(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(76352, new ComponentName(context, NewsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000L)
                .setOverrideDeadline(5000L)
                .build();
        scheduler.schedule(job);
    }
}
