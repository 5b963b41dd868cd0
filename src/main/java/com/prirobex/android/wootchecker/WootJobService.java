/*
 * Runs a scheduled check as a JobService whose work finishes asynchronously. onStartJob starts
 * WootRunnerUtil.doWootCheck with a Handler on the main looper and returns true, so the job stays
 * open until jobFinished is called. The Handler retries on CHECK_WOOT, ends with a reschedule
 * request on GIVING_UP, and ends normally on the first REPORT_MSG.
 */
package com.prirobex.android.wootchecker;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirobex.android.wootchecker.WootRunnerUtil.Msg;

public class WootJobService extends JobService {
	private static final String TAG = "WootJobService";

	/**
	 * Keeps jobFinished from being reported a second time when more than one REPORT_MSG arrives
	 * for the same job run.
	 */
	private boolean finished = false;

	@Override
	public boolean onStartJob(final JobParameters params) {
		Log.v(TAG, "Starting Job!");

		finished = false;

		WootRunnerUtil.doWootCheck(this, new Handler(getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case Msg.REPORT_MSG:
						Log.v(TAG, "Handling Job Message: REPORT_MSG (got one result!)");
						if (!finished)
						{
							Log.v(TAG, "Reporting job finished!");
							jobFinished(params, false);
							finished = true;
						}
						break;
					case Msg.CHECK_WOOT:
						Log.v(TAG, "Handling Job Message: CHECK_WOOT (retry)");
						// A retry reuses this same Handler, so later results still reach this
						// job's params and the finished flag.
						WootRunnerUtil.doWootCheck(WootJobService.this, this);
						break;
					case Msg.GIVING_UP:
						Log.v(TAG, "Handling Job Message: GIVING_UP (bailing)");
						// Passing true asks the scheduler to reschedule the job.
						jobFinished(params, true);
						break;
					default:
						Log.e(TAG, "Got rogue message: " + msg.what);
						super.handleMessage(msg);
						break;
				}
			}
		});

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.v(TAG, "Asked to stop job!");

		// Returning true asks the scheduler to run the job again later after this stop.
		WootRunnerUtil.threadDisruptor();

		return true;
	}
}
