package com.brimerix.unifiedsender.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Converts the ISO 8601 dates of the receiver's metadata (a date, or a date and time with an offset) to and from
 * [Calendar].
 */
object DateConverter {
    private val inputPatterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd")
    private const val OUTPUT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

    private fun format(pattern: String): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.isLenient = false
        return format
    }

    /**
     * The [Calendar] for an ISO 8601 [date], or null when it is in no known form.
     */
    fun convertStringToCalendar(date: String): Calendar? {
        for (pattern in inputPatterns) {
            try {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendar.time = format(pattern).parse(date) ?: continue
                return calendar
            } catch (e: ParseException) {
                // try the next form
            }
        }
        return null
    }

    /**
     * The ISO 8601 form (UTC, with milliseconds) of [calendar].
     */
    fun convertCalendarToString(calendar: Calendar): String {
        return format(OUTPUT_PATTERN).format(calendar.time)
    }
}
