package se.tv4.nordicplayer.config

interface ClientAuthentication {
    val currentAccessToken: String?

    /**
     * Only needed for Casting, will be removed
     */
    @Deprecated("Only needed for Casting, will be removed")
    val refreshToken: String

    /**
     * Suspends, so call it from a coroutine; the result may be null.
     */
    suspend fun updateAccessToken(): String?
}
