/*
 * Keeps the signed-in account in Prefs and reads each value back through its own accessor,
 * building a fresh Prefs on every call. store overwrites all four values and tells Braze when a
 * non-blank user id replaces a different one.
 */
package se.tv4.fotbollskanalen.account

import android.content.Context
import com.braze.Braze
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import se.tv4.fotbollskanalen.utils.Prefs

@Singleton
class Account @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Logged in means a stored user id that is neither null nor blank, so the null id written by
     * remove counts as logged out.
     */
    fun isLoggedIn(): Boolean { return !getUserId().isNullOrBlank() }
    fun getAvatarName(): String? { return Prefs(context).avatarName }
    fun getBbrToken(): String? { return Prefs(context).bbrToken }
    fun getUserId(): String? { return Prefs(context).userId }
    fun isGenericAdsEnabled(): Boolean { return Prefs(context).genericAds }

    fun store(accountStatus: AccountStatus) {
        val prefs = Prefs(context)
        // Read before the overwrite below so the Braze check can compare the previous id with the
        // new one.
        val oldUserId = prefs.userId

        val newUserId: String = accountStatus.userId
        prefs.avatarName = accountStatus.avartarName
        prefs.bbrToken = accountStatus.bbrToken
        prefs.userId = newUserId
        prefs.genericAds = accountStatus.genericAds

        // Inform Braze of the user id
        if (newUserId.isNotBlank() && newUserId != oldUserId) {
            Braze.getInstance(context).changeUser(newUserId)
        }
    }

    fun remove() {
        Prefs(context).apply {
            avatarName = ""
            bbrToken = ""
            userId = null
            genericAds = false
        }
    }
}
