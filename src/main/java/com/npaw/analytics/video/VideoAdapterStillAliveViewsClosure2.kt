/*
 * Supplies a new thread-synchronized, initially empty mutable list of VideoAdapter.View on each
 * invocation.
 */
package com.npaw.analytics.video

import java.util.ArrayList
import java.util.Collections

internal object VideoAdapterStillAliveViewsClosure2 : () -> MutableList<VideoAdapter.View> {
    override fun invoke(): MutableList<VideoAdapter.View> =
        Collections.synchronizedList(ArrayList<VideoAdapter.View>())
}
