package com.npaw.shared.core.params

import java.lang.reflect.Method

/** A param getter: its annotation, the method and the object it is called on. */
class Provider(
    val annotation: Param,
    val method: Method,
    val provider: Any
)
