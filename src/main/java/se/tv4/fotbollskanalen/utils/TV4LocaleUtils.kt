package se.tv4.fotbollskanalen.utils

import java.util.Locale
import java.util.MissingResourceException
import org.apache.commons.lang.LocaleUtils
import timber.log.Timber

object TV4LocaleUtils {
    private const val SWEDISH_LOCALE_AS_STRING = "sv_SE"

    /**
     * Resolved once, when the object is first used. Falls back to Locale.US if sv_SE cannot be
     * parsed or validated.
     */
    val formatLocale: Locale = getBestLocale()

    private fun getBestLocale(): Locale {
        val best: Locale
        try {
            // Prefer Swedish but fail over to US if not found
            best = LocaleUtils.toLocale(SWEDISH_LOCALE_AS_STRING)
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "WARNING: Could not find Swedish locale. Falling back to US.")
            return Locale.US
        }

        if (!localeIsValid(best)) {
            Timber.w("WARNING: Could not use Swedish locale. Falling back to US.")
            return Locale.US
        }

        return best
    }


    /**
     * Tries to validate the supplied locale
     *
     * @return `false` if the locale could not be validated - otherwise `true`
     * is returned
     */
    private fun localeIsValid(locale: Locale): Boolean {
        // Valid only when both ISO3 lookups succeed and return non-null; a
        // MissingResourceException counts as invalid.
        try {
            if (locale.isO3Language == null) {
                return false
            }
            // Locale#getISO3Language() and Locale#getISO3Country() may
            // throw MissingResourceException
            return locale.isO3Country != null
        } catch (e: MissingResourceException) {
        }
        return false
    }


}
