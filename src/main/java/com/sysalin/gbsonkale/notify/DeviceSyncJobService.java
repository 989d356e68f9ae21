/*
 * Periodic and one-off job that registers this install with the server through
 * DeviceRepository.sync on a worker thread; a failed sync asks the system for a retry.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sysalin.gbsonkale.net.DeviceRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceSyncJobService extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(() -> {
            boolean retry = false;
            try {
                DeviceRepository.sync(this);
            } catch (Exception ignored) {
                retry = true;
            } finally {
                jobFinished(params, retry);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
