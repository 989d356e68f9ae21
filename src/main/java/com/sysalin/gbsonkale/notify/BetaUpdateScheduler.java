/*
 * Keeps a background update-check job for BetaUpdateJobService in line with the beta-updates
 * preference. update picks schedule or cancel. schedule registers a persisted job that repeats
 * every six hours on any network. runSoon queues a separate one-off run. cancel clears both job
 * IDs, so those IDs must match the ones used in schedule and runSoon.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.sysalin.gbsonkale.Config;
import com.sysalin.gbsonkale.prefs.AppPrefs;

public final class BetaUpdateScheduler {
    private BetaUpdateScheduler() {}

    public static void update(Context context) {
        // Calling schedule again with the same ID replaces the pending periodic job rather than
        // adding a second one.
        if (AppPrefs.betaUpdatesEnabled(context)) schedule(context);
        else cancel(context);
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(Config.BETA_UPDATE_JOB_ID, new ComponentName(context, BetaUpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Config.BETA_UPDATE_INTERVAL_MS)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }


    public static void runSoon(Context context) {
        // Unlike schedule, runSoon checks the preference itself, so it never queues a run while
        // the feature is off.
        if (!AppPrefs.betaUpdatesEnabled(context)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(76412, new ComponentName(context, BetaUpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1500L)
                .setOverrideDeadline(7000L)
                .build();
        scheduler.schedule(job);
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.cancel(Config.BETA_UPDATE_JOB_ID);
        scheduler.cancel(76412);
    }
}
