/*
 * Daily job that broadcasts WIDGET_NEW_DAY through the app context so widgets can move to the new
 * date; schedule registers it.
 */
package com.telvitec.monthcalwidget.util

import android.content.Intent
import com.evernote.android.job.DailyJob
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.telvitec.monthcalwidget.App
import java.util.concurrent.TimeUnit

class DailySyncJob: DailyJob() {
    companion object {
        val TAG = "DailySyncJob"
        val WIDGET_NEW_DAY = "com.telvitec.monthcalwidget.ACTION_NEW_DAY"

        fun schedule() {
            // Scheduling is skipped when a request with this tag already exists, so repeated calls
            // add no duplicate.
            if (JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
                val builder = JobRequest.Builder(TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.UNMETERED)
                // The run window is from midnight to one second after, and an unmetered network is
                // required.
                val startMs = TimeUnit.HOURS.toMillis(0)
                val endMs = TimeUnit.SECONDS.toMillis(1)
                DailyJob.schedule(builder, startMs, endMs)
            }
        }
    }

    override fun onRunDailyJob(params: Job.Params): DailyJob.DailyJobResult {
        App.instance.sendBroadcast(Intent(WIDGET_NEW_DAY))
        return DailyJob.DailyJobResult.SUCCESS
    }
}
