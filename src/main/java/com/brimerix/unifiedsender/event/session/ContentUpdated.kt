/*
 * Session event carrying updated content, which is required and non-null, unlike ContentChanged.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.event.Event

class ContentUpdated(val content: Content): Event(SessionEvents.ContentUpdated.toString()) {

    override fun toString(): String {
        return "Session.ContentUpdated { type='$type', content='$content' }"
    }
}
