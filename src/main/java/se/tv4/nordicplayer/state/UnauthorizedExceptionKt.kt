@file:JvmName("UnauthorizedExceptionKt")

package se.tv4.nordicplayer.state

import se.tv4.nordicplayer.player.usersession.UserAccessToken
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.util.isUnauthorizedException
import timber.log.Timber

/**
 * Performs a suspending request with an optional access token retrieved from the [UserSessionHandler].
 * If the request fails with an [UnauthorizedException], the token is refreshed and the request is retried once.
 * @param userSessionHandler Handler used to obtain and refresh the access token.
 * @param request Suspending lambda that receives the current [UserAccessToken] (or null) and returns a result.
 * @return The result of the request, either from the first attempt or after a token refresh.
 */
internal suspend fun <T> requestWithAuthRetry(
	userSessionHandler: UserSessionHandler,
	request: suspend (UserAccessToken?) -> T,
): T =
	try {
		// The token is read from the current session value at call time and may be null.
		request(userSessionHandler.userSession.value.accessToken)
	} catch (e: Exception) {
		// Any other exception is rethrown unchanged, with no refresh.
		if (!e.isUnauthorizedException()) throw e
		Timber.w(e, "Unauthorized access, refreshing access token")
		// The refresh has to finish before the next line reads the token again, or the retry would
		// reuse the rejected one.
		userSessionHandler.refresh()
		// Retried only once. A second failure, or an exception from refresh, goes to the caller.
		request(userSessionHandler.userSession.value.accessToken)
	}
