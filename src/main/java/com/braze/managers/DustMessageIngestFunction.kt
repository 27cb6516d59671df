/*
 * Adapts DustMessageManager into an (IDustMessage) -> Unit so it can be passed as a callback.
 */
package com.braze.managers

import com.braze.models.dust.IDustMessage

class DustMessageIngestFunction(
    private val dustMessageManager: DustMessageManager
) : (IDustMessage) -> Unit {

    override fun invoke(dustMessage: IDustMessage) {
        dustMessageManager.ingestDustMessages(dustMessage)
    }
}
