/*
 * Runs a notification check whenever the system starts this job, then queues itself again as a
 * one-shot job after a user-chosen delay. onStartJob calls checkNotifications, which hands the
 * check to MTUtils and then calls scheduleRefresh. The next run is queued only while MTUtils
 * reports notifications allowed, so disabling them ends the chain.
 */
package com.jalvanex.jalvanex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Service running in the background to check for new notifications
 */
public class MTNotificationJobService extends JobService {
    private static String TAG = "NotificationJobService";
    public static final String NEW_NOTIFICATIONS = "New Notifications";

    /**
     * Fallback in minutes when the "notifications_delay" preference is absent.
     */
    public long defaultDelay = 10; // in minutes

    @Override
    public boolean onStartJob(JobParameters param) {
        Log.i(TAG, "Notifications Job Service started");
        checkNotifications();
        // The check above runs synchronously, so the job is finished here with no retry; the next
        // run comes from scheduleRefresh instead.
        jobFinished(param, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters param) {
        Log.i(TAG, "Notification Job Service stopped");
        return false;
    }

    // Schedule next Job
    private void scheduleRefresh() {
        if(MTUtils.getInstance().isNotificationsAllowed()) {
            JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
            // Job id 1 is fixed, so each schedule call replaces any pending job with that id
            // rather than adding another.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), MTNotificationJobService.class.getName()));
            //refresh every X ms only if user allowed notifications
            builder.setMinimumLatency(getCurrentDelay());

            int result = mJobScheduler.schedule(builder.build());
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0).
            if (result <= 0) {
                Log.e(TAG, "Notifications Job Service onCreate: Some error while scheduling the job");
            } else {
                Log.d(TAG, "Notification Job Service will be called again in " + getCurrentDelay() + " ms");
            }
        } else {
            Log.d(TAG, "Notification Job Service is currently disabled as use disallowed Notifications");
        }
    }

    // Return delay in ms depending of user preference
    public long getCurrentDelay() {
        // The preference is stored as a string, so a non-numeric value makes parseLong throw.
        long currentDelay = Long.parseLong(PreferenceManager
                .getDefaultSharedPreferences(this).getString("notifications_delay", new Long(defaultDelay).toString())   );
        Log.v(TAG, "Notification Job Service current delay is  " + currentDelay + " min");
        // Converts minutes to ms: the default 10 gives 10*60*1000 = 600000.
        return (currentDelay*60*1000);
    }

    public void checkNotifications() {
        Log.i(TAG, "Checking Notifications");
        MTUtils.getInstance().checkNotifications();
        scheduleRefresh(); // Will schedule next Job
    }
}
