package se.tv4.nordicplayer.ui.cast

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontFamily
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.fotbollskanalen.R
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastProviderImpl
import se.tv4.nordicplayer.ui.withHostActivity

/**
 * The cast UI as a host lays it out (nothing in the player UI places it: the host's Overrides.TopButtons does): the
 * [CastButton] opens [CastStatusDialog], and [PlayerCastConnectionStatusDisplay] shows the connection, over the
 * player's [CastProviderImpl] on the Google Cast stand-in with a media route that names a receiver.
 */
@RunWith(RobolectricTestRunner::class)
class CastUiTest {
    /**
     * Applied only through the rule chain below, not as a rule of its own.
     */
    private val context = RuntimeEnvironment.getApplication()
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = withHostActivity(compose)

    /**
     * The route has id r-Altan and name route Altan, and its extras give device id dev-Altan and
     * friendly name Altan.
     */
    private val routes = receiverRoutes(context, "Altan")

    // The media router outlives the test: other tests' routes may be listed too, and this one must not stay
    @After
    fun tearDown() = MediaRouter.getInstance(context).removeProvider(routes)

    @Test
    fun castButtonListsTheReceiverAndChoosingItConnectsAndShowsControlsAndStatus() {
        // The framework router of this test's application (the media router library outlives a test's sandbox)
        context.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        CastOptionsProvider.chromecastWebReceiverId = context.getString(R.string.cast_receiver_id)
        val provider = CastProviderImpl(context)
        MediaRouter.getInstance(context).addProvider(routes)
        // MediaRouter delivers a provider's descriptor through the main looper, so without idling
        // the receiver would not be listed yet.
        shadowOf(Looper.getMainLooper()).idle()
        // This is held outside setContent so the button's and the dialog's callbacks can open and
        // close the dialog.
        var showDialog by mutableStateOf(false)
        compose.setContent {
            Column {
                CastButton(provider) { showDialog = true }
                PlayerCastConnectionStatusDisplay(provider, FontFamily.SansSerif)
            }
            if (showDialog) CastStatusDialog(provider, FontFamily.SansSerif) { showDialog = false }
        }
        // onNode needs exactly one match, and before the dialog opens the cast button is the only
        // clickable node.
        compose.onNode(hasClickAction()).performClick()
        // The dialog lists the receiver by the friendly name from the route extras.
        compose.onNodeWithText("Altan").performClick()
        // Lets the session start and the connection state changes posted to the main looper run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // The !! fails the test when choosing the route started no session.
        val session = CastContext.getSharedInstance(context).sessionManager.currentCastSession!!
        assertEquals("dev-Altan", session.castDevice.deviceId)
        assertEquals(CastConnectionState.CONNECTED, provider.connectionState.value)
        compose.onNodeWithText("Spelas på Altan").assertExists()
        // Text matching is whole-text, so the status line does not count here: the dialog has
        // closed.
        compose.onNodeWithText("Altan").assertDoesNotExist()
        // Reopens the dialog, which, once connected, shows the receiver and Disconnect.
        compose.onNode(hasClickAction()).performClick()
        compose.onNodeWithText("Altan").assertExists()
        compose.onNodeWithText("Disconnect").assertExists()
    }
}

/** A receiver's media route as the cast framework publishes it: its extras name the cast device [name]. */
internal fun receiverRoutes(context: Context, name: String) = object : MediaRouteProvider(context) {
    // The route only has to be listed and chosen, so its controller does nothing.
    override fun onCreateRouteController(routeId: String) = object : RouteController() {}
}.apply {
    // Setting the descriptor publishes the route, and the remote playback category lets selectors
    // that ask for remote playback match it.
    descriptor = MediaRouteProviderDescriptor.Builder().addRoute(
        MediaRouteDescriptor.Builder("r-$name", "route $name")
            .addControlFilter(IntentFilter().apply { addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) })
            .setExtras(Bundle().apply {
                // These are the keys CastDevice.getFromBundle reads here: without the id it gives
                // no device, and the route names no receiver.
                putString("com.google.android.gms.cast.CastDevice.id", "dev-$name")
                putString("com.google.android.gms.cast.CastDevice.friendlyName", name)
            })
            .build(),
    ).build()
}
