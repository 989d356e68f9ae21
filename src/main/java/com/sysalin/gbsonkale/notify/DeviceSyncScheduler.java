/*
 * Registers the jobs that run DeviceSyncJobService: a persisted job every six hours on any
 * network, and a separate one-off run after 1.5 to 7 seconds.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.sysalin.gbsonkale.Config;

public final class DeviceSyncScheduler {
    private DeviceSyncScheduler() {}

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // Rescheduling with this ID replaces the existing periodic job, so repeated calls to
        // schedule do not stack copies.
        JobInfo job = new JobInfo.Builder(Config.DEVICE_SYNC_JOB_ID, new ComponentName(context, DeviceSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Config.DEVICE_SYNC_INTERVAL_MS)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    public static void runSoon(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // A distinct ID lets this one-off run coexist with the periodic job instead of replacing
        // it; nothing here cancels either job.
        JobInfo job = new JobInfo.Builder(76392, new ComponentName(context, DeviceSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1500L)
                .setOverrideDeadline(7000L)
                .build();
        scheduler.schedule(job);
    }
}
