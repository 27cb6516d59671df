/*
 * Reports build flavor and debug state; each flavor check compares two string literals, so prod is
 * always true, code and beta always false, leaving isBetaFlavorOrDebugMode to depend on DebugUtils
 * alone.
 */
package se.tv4.fotbollskanalen.utils

import android.content.Context

object Version {
    fun isProdFlavor(): Boolean {
        return "se.tv4.fotbollskanalen.ui".equals("se.tv4.fotbollskanalen.ui", ignoreCase = true)
    }

    fun isCodeFlavor(): Boolean {
        return "se.tv4.fotbollskanalen.ui.test".equals("se.tv4.fotbollskanalen.ui", ignoreCase = true)
    }

    fun isBetaFlavor(): Boolean {
        return "se.tv4.fotbollskanalen.ui.beta".equals("se.tv4.fotbollskanalen.ui", ignoreCase = true)
    }

    fun isBetaFlavorOrDebugMode(context: Context): Boolean {
        return isBetaFlavor() || DebugUtils.appIsInDebugMode(context)
    }
}
