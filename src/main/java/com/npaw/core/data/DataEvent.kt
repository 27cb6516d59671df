package com.npaw.core.data

import com.npaw.shared.core.sessions.Session

/** One event for the collector: its service [name], its params and the session it belongs to. */
data class DataEvent(
    val accountCode: String,
    val name: String,
    val data: Map<String, String>,
    val session: Session,
    val timemark: Long
)
