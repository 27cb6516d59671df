package se.tv4.fotbollskanalen

import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Every Robolectric test starts a new Application in the same JVM, where a process starts one. Picasso keeps the
 * singleton the previous one set, so it is cleared before each later start (in the test's class loader).
 */
class FreshAppState : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val loader = Thread.currentThread().contextClassLoader
        // add is false only for a class loader seen before. The first start in a loader has no
        // earlier singleton to clear.
        if (!started.add(loader)) {
            val picasso = Class.forName("com.squareup.picasso.Picasso", true, loader)
            picasso.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        /**
         * The keys are weak, so the class loaders of finished test classes can still be collected.
         */
        private val started: MutableSet<ClassLoader> = Collections.newSetFromMap(WeakHashMap())
    }
}
