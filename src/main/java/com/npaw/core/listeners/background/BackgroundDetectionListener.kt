/*
 * Receives the app-wide foreground and background changes worked out from the started-activity
 * count.
 */
package com.npaw.core.listeners.background

interface BackgroundDetectionListener {
    fun onEnterForeground()

    fun onEnterBackground()
}
