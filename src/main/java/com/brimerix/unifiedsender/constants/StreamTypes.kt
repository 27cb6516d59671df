/*
 * Lists stream types plus an Unknown entry, and toString gives each as its "StreamTypes."-prefixed
 * string.
 */
package com.brimerix.unifiedsender.constants

enum class StreamTypes(val type: String) {
    CatchUp("StreamTypes.CatchUp"),
    Dvr("StreamTypes.Dvr"),
    Live("StreamTypes.Live"),
    OnDemand("StreamTypes.OnDemand"),
    StartOver("StreamTypes.StartOver"),
    Unknown("StreamTypes.Unknown");

    override fun toString(): String = this.type
}
