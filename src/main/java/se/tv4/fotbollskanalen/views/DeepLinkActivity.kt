/*
 * Forwards an incoming deep link to MainActivity and then closes itself with no transition
 * animation. Whether the activity is created fresh or receives a new intent, the link's data URI
 * and extras are copied into a new intent aimed at MainActivity. Calling finish() right after
 * means this activity never stays on the back stack.
 */
package se.tv4.fotbollskanalen.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import se.tv4.fotbollskanalen.views.main.MainActivity
import timber.log.Timber

class DeepLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("deeplink - isTaskRoot: $isTaskRoot")

        if (isTaskRoot) {
            Timber.d("Is new launch -> Start main application")
            startMain(intent)
        } else {
            Timber.d("Is background -> Start main application")
            startMain(intent)
        }

        // Finish runs on both paths, so this activity only relays the link and never shows
        // anything itself.
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("deeplink - onNewIntent")

        // Reuse an instance of the already running app
        intent?.let { startMain(it) }
        // A null intent forwards nothing, but the activity still finishes.
        finish()
        overridePendingTransition(0, 0)
    }

    private fun startMain(intent: Intent) {
        startActivity(
            Intent().apply {
                data = intent.data
                // Null extras become an empty bundle, so MainActivity always receives a non-null
                // extras bundle.
                putExtras(intent.extras ?: Bundle())
                setClass(this@DeepLinkActivity, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the link
                // through onNewIntent instead of being recreated; NEW_TASK lets it start in its
                // own task.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
        )
        overridePendingTransition(0, 0)
    }

    private fun startSplash(intent: Intent) {
        startActivity(
            Intent().apply {
                data = intent.data
                putExtras(intent.extras ?: Bundle())
                setClass(this@DeepLinkActivity, SplashActivity::class.java)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
        )
        overridePendingTransition(0, 0)
    }
}
