/*
 * Widget size that falls to the default 4x4 layout.
 */
package com.telvitec.monthcalwidget.widget

class WidgetProvider4X4 : WidgetProvider()
