package com.telvitec.monthcalwidget.util

/**
 * Android's own helper: year, month, weekStartDay, getDayAt(row, column), isWithinCurrentMonth,
 * nextMonth and previousMonth, as the grid uses them.
 */
typealias MonthDisplayHelper = android.util.MonthDisplayHelper
