/*
 * Session event carrying a nullable SeekableRange; having no default, null must be passed
 * explicitly.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.SeekableRange
import com.brimerix.unifiedsender.event.Event

class SeekableRangeUpdated(val seekableRange: SeekableRange?): Event(SessionEvents.SeekableRangeUpdated.toString()) {

    override fun toString(): String {
        return "Session.SeekableRangeUpdated { type='$type', seekableRange='$seekableRange' }"
    }
}
