package se.tv4.fotbollskanalen.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.webkit.WebView

object DebugUtils {

    fun appIsInDebugMode(context: Context): Boolean {
        return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun enableWebviewDebugging(enabled: Boolean) {
        WebView.setWebContentsDebuggingEnabled(enabled)
    }
}
