package se.tv4.nordicplayer.state

/**
 * Can be thrown from delegates when the [se.tv4.nordicplayer.player.usersession.UserAccessToken]
 * used to authorize a request is deemed invalid (eg because of it's expiry time or oauth/API responses)
 * and should be refreshed.
 */
class UnauthorizedException(
	cause: Throwable?,
	val details: Details? = null,
) : Exception(cause) {
	/**
	 * Both fields are nullable, so a Details may carry neither a code nor a message.
	 */
	data class Details(
		val errorCode: String?,
		val message: String?,
	)
}
