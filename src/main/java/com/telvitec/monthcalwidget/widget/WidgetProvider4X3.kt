/*
 * Widget size that updateWidget draws with the 4x3 layout.
 */
package com.telvitec.monthcalwidget.widget

class WidgetProvider4X3 : WidgetProvider()
