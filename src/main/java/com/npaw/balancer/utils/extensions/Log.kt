package com.npaw.balancer.utils.extensions

import com.npaw.extensions.Logger

/** The balancer's logger, under both names its callers use ([balancer] and [Balancer]). */
object Log {
    val com.npaw.core.util.extensions.Log.balancer: Logger
        get() = this.balancer
}

val com.npaw.core.util.extensions.Log.Balancer: Logger
    get() = balancer
