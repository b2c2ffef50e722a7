/*
 * Tells from the device's local clock whether it is between Friday 18:00 and Saturday 17:59.
 */
package com.pelveno.suite.app.image2pdfconverter.repository

import java.util.Calendar

object DayRepository {

    // True from Friday after 18h until Saturday before 18h
    fun isSeventhDayOfWeek(): Boolean {
        val cal = Calendar.getInstance()
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && cal.get(Calendar.HOUR_OF_DAY) >= 18) return true
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && cal.get(Calendar.HOUR_OF_DAY) < 18) return true
        return  false
    }
}
