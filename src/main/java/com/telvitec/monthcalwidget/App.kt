package com.telvitec.monthcalwidget

import android.app.Application
import com.evernote.android.job.JobManager
import com.telvitec.monthcalwidget.util.DailyJobCreator

class App : Application() {
    companion object {
        lateinit var instance: App private set
    }

    // The host creates the manifest's receivers before onCreate, and WidgetProvider reads the
    // instance as soon as its class loads.
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Registers the creator at process start so scheduled daily jobs can be rebuilt after the
        // app restarts.
        JobManager.create(this).addJobCreator(DailyJobCreator())
    }
}
