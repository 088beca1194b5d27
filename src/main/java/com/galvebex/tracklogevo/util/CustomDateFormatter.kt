/*
 * Converts compact yyyyMMddHHmmss timestamp strings into display text or epoch milliseconds, and
 * formats the current time, all in the default locale and time zone. Each call builds its own
 * SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.galvebex.tracklogevo.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CustomDateFormatter {
    companion object{
        fun formatDate(date: String?): String {
            val formatterInput = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            val formatterOutput = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

            // Input that does not parse throws ParseException; the seconds digits are read but
            // dropped from the output.
            return formatterOutput.format(formatterInput.parse(date))
        }

        fun formatTime(date: String?): String {
            val formatterInput = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            val formatterOutput = SimpleDateFormat("HH:mm", Locale.getDefault())

            return formatterOutput.format(formatterInput.parse(date))
        }

        fun formatDateNow(): String {
            val formatterOutput = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            return formatterOutput.format(Calendar.getInstance().time)
        }

        fun getDate(date: String?): Long {
            val formatterInput = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

            return formatterInput.parse(date).time
        }

    }
}
