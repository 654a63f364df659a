package com.telvitec.monthcalwidget.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService

/**
 * The service which provides the factory to be bound to the collection
 * service.
 */
class WidgetService : RemoteViewsService() {
    /*
     * So pretty simple just defining the Adapter of the listview
     * here
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Passes the intent on, so the factory can read the widget id extra set in updateWidget.
        return WidgetFactory(applicationContext, intent)
    }
}
