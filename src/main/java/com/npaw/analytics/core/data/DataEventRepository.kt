package com.npaw.analytics.core.data

import com.npaw.core.data.DataEvent

/** Stored events waiting to be sent, for one account. */
interface DataEventRepository {
    fun insert(event: DataEvent): Long

    /** The stored events of [accountCode] with their row ids, oldest first. */
    fun getAll(accountCode: String): List<Pair<Long, DataEvent>>

    fun delete(ids: List<Long>)
}
