// Stand-in for Firebase's init provider (firebase-common, not served by any registry here): a content provider that
// the manifest declares, created before the Application, that gives the Firebase stand-ins the application context.
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.google.firebase.ktx.Firebase

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        Firebase.applicationContext = context!!.applicationContext
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
