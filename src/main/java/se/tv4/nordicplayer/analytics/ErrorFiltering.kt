package se.tv4.nordicplayer.analytics

/**
 * Keeps analytics from reporting an error that the player has recovered from: the player marks the
 * recovered exception as ignored, and the analytics providers ask before they report one.
 */
class ErrorFiltering {
    @Volatile
    private var ignoredException: Throwable? = null

    /** Marks [exception] (or nothing, when null) as recovered and not to be reported. */
    fun setIgnoredException(exception: Throwable?) {
        ignoredException = exception
    }

    /** False when [exception] is, or is caused by, the ignored exception. */
    fun shouldLogError(exception: Throwable): Boolean {
        val ignored = ignoredException ?: return true
        return generateSequence(exception) { it.cause }.none { it === ignored }
    }
}
