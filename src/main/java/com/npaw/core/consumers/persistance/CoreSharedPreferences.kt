/*
 * Lets core persistence code name the analytics core's shared preferences manager by a shorter
 * alias.
 */
package com.npaw.core.consumers.persistance

typealias CoreSharedPreferences = com.npaw.analytics.core.data.persistance.CoreSharedPreferencesManager
