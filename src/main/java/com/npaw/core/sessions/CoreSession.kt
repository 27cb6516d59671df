package com.npaw.core.sessions

import com.npaw.shared.core.sessions.Session
import java.util.concurrent.atomic.AtomicLong

/**
 * A collector session. Its root is the FastData token, taken from [tokenProvider] once FastData has answered;
 * its views are numbered under that root.
 */
class CoreSession(private val tokenProvider: () -> String?) : Session {
    @Volatile
    private var token: String? = null
    private val viewCount = AtomicLong()

    override val root: String
        get() = token ?: tokenProvider()?.takeIf { it.isNotEmpty() }?.also { token = it } ?: ""

    @Volatile
    override var state: Session.State = Session.State.INIT

    override val isActive: Boolean
        get() = state == Session.State.INIT || state == Session.State.ACTIVE

    /** The `code` of a new view: the session root and the view's number. */
    fun newViewCode(): String = "${root}_${viewCount.incrementAndGet()}"
}
