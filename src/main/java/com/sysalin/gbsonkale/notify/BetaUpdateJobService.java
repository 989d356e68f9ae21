/*
 * Periodic and one-off job that runs BetaUpdateManager.checkBackground on a worker thread; the
 * check itself honours the beta-updates preference and only posts a notification.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sysalin.gbsonkale.update.BetaUpdateManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BetaUpdateJobService extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(() -> {
            try {
                BetaUpdateManager.checkBackground(this);
            } finally {
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
