package se.tv4.nordicplayer.player.usersession

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import timber.log.Timber

/**
 * Handles an internal representation of a [UserSession]. It will start with either an empty
 * [UserSession], or an initial [UserSession] from [initialAccessToken].
 */
internal class UserSessionHandler(
    initialAccessToken: String?,
    private val refreshAccessToken: suspend () -> String?
) {
    /**
     * An empty initial token still produces a session holding that token, but its userId is null.
     */
    private val _userSession = MutableStateFlow(
        UserSession(initialAccessToken?.let { UserAccessToken(it) })
    )
    val userSession: StateFlow<UserSession> = _userSession

    val currentAccessToken: UserAccessToken?
        get() = _userSession.value.accessToken

    val currentUserId: String?
        get() = _userSession.value.userId

    suspend fun refresh() {
        Timber.d("Refreshing access token")
        // A null result keeps the previous session, so a failed refresh never clears the current
        // token.
        refreshAccessToken()?.also { accessToken ->
            // Only update the session if a new access token was retrieved
            _userSession.value = UserSession(UserAccessToken(accessToken))
        }
    }
}
