// Stand-in for Firebase's common entry point (firebase-common-ktx, not served by any registry here): the object that
// the product extensions (analytics, remoteConfig) hang on. The real SDK learns the application context from its own
// init provider; this stand-in asks the process for its Application instead.
package com.google.firebase.ktx

import android.content.Context

object Firebase {
    val applicationContext: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
