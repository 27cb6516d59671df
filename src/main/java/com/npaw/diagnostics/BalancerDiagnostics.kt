package com.npaw.diagnostics

internal val mandatoryCDNEvents = setOf("cdn")
