/*
 * Session event carrying required StreamRestrictions, tagged "session:streamrestrictionsupdated";
 * its toString embeds the restrictions object's own text.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.StreamRestrictions
import com.brimerix.unifiedsender.event.Event

class StreamRestrictionsUpdated(val streamRestrictions: StreamRestrictions): Event(SessionEvents.StreamRestrictionsUpdated.toString()) {

    override fun toString(): String {
        return "Session.StreamRestrictionsUpdated { type='$type', streamRestrictions='$streamRestrictions' }"
    }
}
