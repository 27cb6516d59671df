/*
 * Zero-argument function object that calls the receiver's executeBeats and returns its string map
 * unchanged.
 */
package com.npaw.analytics.app.nqs

internal class AppAnalyticsNqsRequestHandlerStartBeatsClosure(val receiver: AppAnalyticsNqsRequestHandler) : () -> Map<String, String> {
    override operator fun invoke(): Map<String, String> {
        return receiver.executeBeats()
    }
}
