/*
 * Returns a new DailySyncJob for every tag it is asked to create.
 */
package com.telvitec.monthcalwidget.util

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class DailyJobCreator: JobCreator {
    override fun create(tag: String): Job {
        return DailySyncJob()
    }
}
