/*
 * Carries the app context and optional controls activity class for configuring a sender.
 */
package se.tv4.cc3

import android.app.Activity
import android.content.Context

data class Options(val appContext: Context, val controlsActivityClass: Class<out Activity>? = null)
