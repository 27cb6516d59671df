package com.npaw.shared.core.params

/**
 * Marks a getter that provides the request param [key]; of several providers the one with the highest
 * [priority] wins.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class Param(val key: String, val priority: Int = 0)
