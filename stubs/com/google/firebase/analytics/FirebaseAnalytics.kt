// Stand-in for Firebase Analytics (firebase-analytics, not served by any registry here). It sends nothing: it keeps
// the events it is given, in order, with their parameters, and writes each to the log.
package com.google.firebase.analytics

import android.os.Bundle
import timber.log.Timber

class FirebaseAnalytics private constructor() {
    val loggedEvents = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        Timber.d("logEvent %s %s", name, params)
        loggedEvents += name to params
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
