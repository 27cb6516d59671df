/*
 * Holds a time span as start and end seconds and exposes each one as a Date that is built anew on
 * every read.
 */
package com.brimerix.unifiedsender.dto

import java.util.Date

data class EpochInformation(
        var start: Double,
        var end: Double
)
{

    val startDate: Date get()
    {
        // toLong truncates the fractional seconds before scaling, so a start of 1.75 gives 1000
        // ms.
        val dateInMilliSec = this.start.toLong() * 1000
        return Date(dateInMilliSec)
    }

    val endDate: Date get()
    {
        val dateInMilliSec = this.end.toLong() * 1000
        return Date(dateInMilliSec)
    }

    /**
     * Equality compares start and end only; hashCode stays the data class one over the same two
     * fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other is EpochInformation) {
            if (this.start == other.start && this.end == other.end) {
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        return "EpochInformation { " +
                "start='${this.start}', " +
                "end='${this.end}', " +
                "startDate='${this.startDate}', " +
                "endDate='${this.endDate}' " +
                "}"
    }
}
