package com.npaw.analytics.core.data

public data class RequestData constructor(
    public val params: Map<String, String>,
    val body: String?,
    val event: String,
    val unixTime: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val onSuccessCallback: () -> Unit = {},
    val onFailCallback: () -> Unit = {},
    val post: Boolean = false,
) {
    /** The view id is the last "_"-separated part of the "code" parameter. */
    public fun getViewId(): Long? {
        // For code "x_y_42" this gives 42. With no "_", the whole value is parsed. A missing or
        // non-numeric value gives null.
        return params["code"]?.split("_")?.last()?.toLongOrNull()
    }
}
