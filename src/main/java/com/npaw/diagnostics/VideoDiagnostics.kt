package com.npaw.diagnostics

internal val mandatoryPlayerEvents = setOf(
    "start",
    "joinTime",
    "ping",
    "stop"
)

internal val mandatoryAdEvents = setOf(
    "adStart",
    "adManifest",
    "adJoin",
    "adStop",
    "adBreakStart",
    "adQuartile",
    "adBreakStop"
)

internal val consideredPlayerEvents = setOf(
    "start",
    "joinTime",
    "ping",
    "pause",
    "resume",
    "seek",
    "bufferUnderrun",
    "error",
    "stop"
)

internal val consideredAdEvents = setOf(
    "adStart",
    "adManifest",
    "adJoin",
    "adStop",
    "adBreakStart",
    "adQuartile",
    "adBreakStop",
    "adPause",
    "adResume",
    "adBufferUnderrun",
    "adError"
)

internal val commonRequestParameters = setOf(
    "accountCode",
    "code",
    "sessionRoot",
    "pluginVersion",
    "pingTime",
    "timemark",
    "triggeredEvents"
)
