/*
 * Sets up the app process once at launch: it configures Braze, the cast receiver, logging,
 * cookies, the shared OkHttp client used by Picasso, push notification channels and Firebase
 * Remote Config defaults. Several steps depend on earlier ones, so the order in onCreate matters.
 * Hilt injects prefs and workerFactory, which onCreate and the WorkManager configuration read.
 * Through its foreground observer callbacks it pauses and resumes WebView timers, and it syncs
 * cookies when the app goes to the background. A companion object holds the static application
 * instance and the RxJava error handler used in debug builds.
 */
package se.tv4.fotbollskanalen

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.StrictMode
import android.webkit.WebView
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.configuration.BrazeConfig
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.jakewharton.picasso.OkHttp3Downloader
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.squareup.picasso.Picasso
import dagger.hilt.android.HiltAndroidApp
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.CookieHandler
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.inject.Inject
import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.common.activity.ApplicationForeground
import se.tv4.common.cookies.CookieHelper
import se.tv4.fotbollskanalen.services.PushMessageListenerService
import se.tv4.fotbollskanalen.utils.AndroidUtils
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.DebugUtils
import se.tv4.fotbollskanalen.utils.OkHttp
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.utils.Version
import se.tv4.fotbollskanalen.utils.setConfigSettingsAsync
import se.tv4.fotbollskanalen.views.cast.ExpandedControlsActivity
import timber.log.Timber

@HiltAndroidApp(Application::class)
class FBKApplication : Hilt_FBKApplication(), ApplicationForeground.IApplicationForegroundObserver,
    Configuration.Provider {
    @Inject
    lateinit var prefs: Prefs

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override fun onCreate() {
        // Hilt injects prefs and workerFactory inside super.onCreate(), so nothing in this method
        // may read them before this call.
        super.onCreate()
        // Both cast settings are static fields, so they have to be set before any cast session is
        // started.
        CastOptionsProvider.chromecastWebReceiverId = getString(R.string.cast_receiver_id)
        CastOptionsProvider.controlsActivityClassName = ExpandedControlsActivity::class.java.name

        // Braze
        val configuration: BrazeConfig = BrazeConfig.Builder()
            .setSessionTimeout(60) // Number of seconds before a session is considered new
            .setHandlePushDeepLinksAutomatically(true) // Whether to automatically handle deep links in Braze Push on the client's behalf
            .setGreatNetworkDataFlushInterval(10) // Number of seconds between data flushes when on a good data network
            .build()
        Braze.configure(this, configuration)
        // Set the Braze Id if it exists in the app
        prefs.userId?.takeIf { it.isNotBlank() }?.let {
            Braze.getInstance(this).changeUser(it)
        }

        registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())

        try {
            // Any failure is swallowed, so startup continues on devices without Google Play
            // Services and the security provider is not updated.
            ProviderInstaller.installIfNeeded(this)
        } catch (gpx: Exception) {
            // Google Play Services not available
        }

        // Setup global error handlers for RxJava
        setupRxJavaErrorHandler()

        // The previous version is read before it is overwritten below, and it is only used in the
        // log line that follows.
        val prevVersion = prefs.appVersion
        val currVersion = AndroidUtils.getAppVersionString(applicationContext)
        val appIsInDebugMode = DebugUtils.appIsInDebugMode(applicationContext)
        // Debug builds count as beta too, so they also get WebView debugging further down.
        val showBeta = Version.isBetaFlavor() || appIsInDebugMode
        if (appIsInDebugMode) {
            Timber.plant(Timber.DebugTree())
            OTPublishersHeadlessSDK.enableOTSDKLog(2)
        }

        // The flag is a private companion field set to false. With it true, disk or network work
        // on the main thread is only logged, but a leaked SQLite object kills the process.
        if (debugEnableStrictMode) {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build(),
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build(),
            )
        }

        // Set before Config and the cookie helpers run, so those calls can read
        // FBKApplication.instance. A read before this line throws
        // UninitializedPropertyAccessException.
        instance = this

        // Config.initialize should be called after logging setup, or logs will not show to logcat
        prefs.appVersion = currVersion
        Timber.d("onCreate - prevVersion: %s, currVersion: %s", prevVersion, currVersion)
        // Must precede setupVersionCookie, which reads Config.instance.host.
        Config.initialize(applicationContext)
        CookieHelper.setupCookieManager(applicationContext)
        setupVersionCookie(currVersion)

        // Setup of OkHttp instance should be early, at least before any image loading attempts
        OkHttp.init(applicationContext, CookieHandler.getDefault())
        val picassoBuilder = Picasso.Builder(applicationContext)
        val okHttp3Downloader = OkHttp3Downloader(OkHttp.okHttpClient)
        picassoBuilder.downloader(okHttp3Downloader)
        picassoBuilder.indicatorsEnabled(false)
        val picasso = picassoBuilder.build()
        // setSingletonInstance only works before Picasso.get() is first used, which is another
        // reason this comes before any image loading.
        Picasso.setSingletonInstance(picasso)

        if (showBeta) {
            val msg = "Identified app with version " + currVersion + " as a BETA."
            println(msg)
            DebugUtils.enableWebviewDebugging(showBeta)
        }

        // Registering here makes the two onApplicationEnter callbacks below fire.
        ApplicationForeground.instance.registerObserver(this)

        // Setup Notification Channels from PushMessageListenerService, to be nice and tidy
        PushMessageListenerService.setupNotificationChannels(this)

        // The Firebase token is fetched asynchronously, so the token reaches Braze later, after
        // onCreate has returned.
        resubscribeCurrentPushTokenToBraze()

        // Load Remote Config defaults
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(this, 20L)
        // Defaults load from the bundled XML resource, so Remote Config reads have values before
        // any fetch completes.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        Timber.d("Config - Remote config defaults setup at launch!")

        // Log device identification information
        Timber.d("Model: %s, SdkInt: %s, Manufacturer: %s", Build.MODEL, Build.VERSION.SDK_INT, Build.MANUFACTURER)
    }

    private fun resubscribeCurrentPushTokenToBraze() {
        FirebaseMessaging
            .getInstance()
            .token
            .addOnSuccessListener(
                {
                    Timber.d("Refreshed FCM token: %s", it)
                    // Sets the token on the Braze instance that was configured in onCreate.
                    Braze.getInstance(applicationContext).registeredPushToken = it
                },
            )
            .addOnFailureListener {
                // A failed fetch is only logged, so Braze keeps whichever token it had before.
                Timber.w(it, "Unable to refresh FCM token")
            }
    }

    private fun setupVersionCookie(appVersion: String) {
        // Needs at least three dot-separated numbers. find() returns the first match, so
        // "5.12.3-beta (1234)" gives "5.12.3". "5.12" has no match, and the short cookie is then
        // set with no text.
        val pattern: Pattern = Pattern.compile("(\\d+\\.)(\\d+\\.)+(\\d+)")
        val matcher: Matcher = pattern.matcher(appVersion)
        val shortAppVersion: String = if (matcher.find()) {
            matcher.group()
        } else {
            ""
        }
        val url = Config.instance.host
        // Both cookies go to the configured host: one with the numeric version and one with the
        // full version string.
        CookieHelper.setCookie(url, "android_app_version", shortAppVersion)
        CookieHelper.setCookie(url, "android_app_version_fullname", appVersion)
    }

    override fun onApplicationEnterBackground(activity: Activity) {
        Timber.d("onApplicationEnterBackground")
        // Cookies are synced when the app goes to the background, so a later process kill does not
        // lose cookie changes.
        CookieHelper.syncCookies()
        // pauseTimers acts on all WebViews in the process, so a throwaway WebView is enough to
        // reach it. resumeTimers below undoes it.
        WebView(this).pauseTimers()
    }

    override fun onApplicationEnterForeground(activity: Activity) {
        Timber.d("onApplicationEnterForeground")
        WebView(this).resumeTimers()
    }

    /**
     * WorkManager builds workers through Hilt's factory, so workers with injected dependencies can
     * be created.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    private fun setupRxJavaErrorHandler() {
        val isAppInDebugMode: Boolean = DebugUtils.appIsInDebugMode(applicationContext)
        // Debug builds route errors by type through throwableConsumer. Release builds log every
        // error at debug level and never pass it on to the thread's handler.
        if (isAppInDebugMode) {
            RxJavaPlugins.setErrorHandler(throwableConsumer)
        } else {
            RxJavaPlugins.setErrorHandler { throwable -> Timber.d(throwable, "setErrorHandler - Unhandled error!") }
        }
    }

    companion object {
        private var debugEnableStrictMode: Boolean = false

        /**
         * Exposing the application instance for code that needs to have a context.
         */
        lateinit var instance: FBKApplication

        const val GOOGLE_ANALYTICS_ACCOUNT = "UA-00000000-1"

        const val GOOGLE_ANALYTICS_ACCOUNT_TEST = "UA-00000000-2"

        /**
         * RxJava error handler used in debug mode, unwrapping UndeliverableException before handling the error
         */
        private val throwableConsumer = Consumer<Throwable> { throwableRaw: Throwable ->
            var throwable: Throwable? = throwableRaw

            // RxJava wraps errors it could not deliver. Unwrapping lets the type checks below see
            // the real cause, which may be null.
            if (throwable is UndeliverableException) {
                // unwrap the original error
                throwable = throwable.cause
            }
            // I/O errors and interruptions often happen after a stream has been disposed, so they
            // are only logged.
            if (throwable is IOException) {
                // fine, connection broken
                // or disposed
                Timber.d(throwable)
                return@Consumer
            }
            if (throwable is InterruptedException) {
                // fine, an interruption
                Timber.d(throwable)
                return@Consumer
            }
            val thread: Thread = Thread.currentThread()
            val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = thread.uncaughtExceptionHandler
            // These exceptions go to the thread's uncaught exception handler. If no handler is
            // set, the call is skipped through the null-safe call.
            if (throwable is NullPointerException || throwable is IllegalArgumentException) {
                // that's likely a bug in the application
                uncaughtExceptionHandler?.uncaughtException(thread, throwable)
                return@Consumer
            }
            if (throwable is OnErrorNotImplementedException) {
                uncaughtExceptionHandler?.uncaughtException(thread, throwable)
            }
            // An IllegalStateException also goes to the uncaught exception handler and then stops
            // here.
            if (throwable is IllegalStateException) {
                // that's a bug in RxJava or in a custom operator
                uncaughtExceptionHandler?.uncaughtException(thread, throwable)
                return@Consumer
            }
            // Anything not matched above, including a null cause, is logged as an error and never
            // rethrown.
            Timber.e(throwable, "Undeliverable exception received, not sure what to do")
        }
    }
}
