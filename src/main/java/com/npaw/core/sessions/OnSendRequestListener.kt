package com.npaw.core.sessions

/** Called before each request of a session; may change its params. */
fun interface OnSendRequestListener {
    fun willSendRequest(service: String, session: NqsSession, params: MutableMap<String, String>)
}
