// Stand-in for Firebase's common entry point (firebase-common-ktx, not served by any registry here): the object that
// the product extensions (analytics, remoteConfig) hang on. FirebaseInitProvider, declared in the manifest as the real
// SDK declares its own, hands it the application context before the Application starts.
package com.google.firebase.ktx

import android.content.Context

object Firebase {
    lateinit var applicationContext: Context
        internal set
}
