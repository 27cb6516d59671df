/*
 * Error contexts, each paired with a short lowercase message string.
 */
package se.tv4.nordicplayer.analytics.npaw

enum class PlayerErrorState(val message: String) {
    AD("ad"),
    CONTENT("content"),
    OFFLINE("offline"),
    BACKGROUND("background"),
    PIP("pip"),
    ;
}
