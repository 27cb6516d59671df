package se.tv4.nordicplayer

import android.content.Context
import android.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.tv4.nordicplayer.player.usersession.UserAccessToken
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.state.requestWithAuthRetry
import se.tv4.nordicplayer.util.DeviceId
import se.tv4.nordicplayer.util.getSharedPreferencesGdprConsentString

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun unauthorizedRequestRefreshesTheTokenAndRetriesOnce() = runBlocking {
        val handler = UserSessionHandler("old") { "new" }
        val seen = mutableListOf<UserAccessToken?>()

        val result = requestWithAuthRetry(handler) { token ->
            seen += token
            if (token?.value == "old") throw UnauthorizedException(null)
            "ok with ${token?.value}"
        }

        assertEquals("ok with new", result)
        assertEquals(listOf(UserAccessToken("old"), UserAccessToken("new")), seen)
        assertEquals(UserAccessToken("new"), handler.currentAccessToken)
    }

    @Test
    fun deviceIdWithoutAppSetIdIsAStoredUuidThatSurvivesARestart() {
        val first = DeviceId(context).id.value
        assertNotNull(first)
        assertEquals(first, DeviceId(context).id.value)
    }

    @Test
    fun gdprConsentStringIsGivenOnlyWhereGdprApplies() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString("IABTCF_TCString", "CQ-tc").putInt("IABTCF_gdprApplies", 0).commit()
        assertNull(context.getSharedPreferencesGdprConsentString())
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        assertEquals("CQ-tc", context.getSharedPreferencesGdprConsentString())
    }
}
