// Stand-in for Firebase Remote Config (firebase-config, not served by any registry here). There is no Remote Config
// server: the values it would hold are the ones a run or test sets with setRemoteValues. fetchAndActivate completes
// at once and makes them the active values; a key with no active value takes its default from the defaults xml
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), else the type's empty value, as the real SDK does.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig internal constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()
    private val remote = HashMap<String, String>()
    private val active = HashMap<String, String>()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Task(null, null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value" && key != null) defaults[key] = parser.text
            }
        }
        return Task(null, null)
    }

    /** The values the Remote Config server holds (this stand-in's own member): the next fetchAndActivate activates them. */
    fun setRemoteValues(values: Map<String, Any>) {
        remote.clear()
        values.forEach { (key, value) -> remote[key] = value.toString() }
    }

    fun fetchAndActivate(): Task<Boolean> {
        val changed = active != remote
        active.clear()
        active.putAll(remote)
        return Task(changed, null)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = com.google.firebase.ktx.Firebase.applicationContext.let { app ->
            instance?.takeIf { it.context === app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}
