/*
 * Defines what products need from the core. That covers the account and params, the current
 * session, one-off pushes, and periodic pushes keyed for later removal. It also holds a store of
 * variables per product and the sending of stored offline events, each returned as a future of an
 * Int.
 */
package com.npaw.shared.core

import com.npaw.core.params.CoreParams
import com.npaw.shared.core.sessions.Session
import java.util.concurrent.Future

/**
 * The core the products (analytics, balancer) send their data through.
 */
interface NpawCore {
    val accountCode: String
    val coreParams: CoreParams

    fun isEnabled(): Boolean

    fun getSession(): Session

    fun pushData(
        eventConsumer: EventConsumer?,
        service: String?,
        method: HttpMethod?,
        data: Map<*, *>?,
        session: Session,
        onSuccessCallback: (() -> Unit)? = null,
        onFailCallback: (() -> Unit)? = null
    )

    /**
     * The key names the push, so unregisterPeriodicPush with the same key stops it; NqsSession
     * uses one key per session.
     */
    fun pushPeriodicDataFromCallback(
        key: String?,
        eventConsumer: EventConsumer?,
        service: String?,
        intervalMS: Long?,
        method: HttpMethod?,
        requestParams: RequestParams?,
        session: Session,
        onSuccessCallback: (() -> Unit)? = null,
        onFailCallback: (() -> Unit)? = null
    )

    fun unregisterPeriodicPush(key: String?)

    /**
     * Values are stored under a pair of product and variable keys and typed as Any, so callers
     * cast what they read.
     */
    fun getCommonVariable(productKey: String?, variableKey: String?): Any?

    fun registerCommonVariable(productKey: String?, variableKey: String?, value: Any?)

    fun unregisterCommonVariable(productKey: String?, variableKey: String?)

    fun sendNoOfflineEvents(): Future<Int>

    fun sendAllOfflineEvents(): Future<Int>

    fun destroy()

    /** Gives the params of a periodic push each time it fires. */
    fun interface RequestParams {
        // Returns Any?, so the shape of the params is left to the core; NqsSession returns a map
        // with the session code.
        operator fun invoke(): Any?
    }
}
