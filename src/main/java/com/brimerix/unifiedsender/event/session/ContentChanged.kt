/*
 * Session event carrying optional content; unlike ContentUpdated, it may be built with no content
 * at all.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.event.Event

class ContentChanged(val content: Content? = null): Event(SessionEvents.ContentChanged.toString()) {

    override fun toString(): String {
        return "Session.ContentChanged { type='$type', content='$content' }"
    }
}
