package tk.beldavio.ical.services.jobservice;

import android.app.job.JobParameters;

import tk.beldavio.ical.tools.network.NetworkUtils;

/**
 * Service that attaches to the system job scheduler and passes the current network state on.
 */
public class SystemJobServiceRetriever extends android.app.job.JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        JobService.requestConnectivityChange("SystemJobService", this, NetworkUtils.getNetworkState(this));
        // Returning false tells the scheduler the work is already done, so jobFinished is never
        // expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
