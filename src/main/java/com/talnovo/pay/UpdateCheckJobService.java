/*
 * Runs the background update check as a scheduled job; returning true keeps the job open until the
 * check's callback calls jobFinished.
 */
package com.talnovo.pay;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateCheckJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        UpdateManager.checkBackground(this, () -> jobFinished(params, false));
        return true;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
