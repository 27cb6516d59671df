/*
 * Fixed set of categories used to classify player errors.
 */
package se.tv4.nordicplayer.state

enum class ErrorCategory {
    INTEGRATION_ERROR,
    FATAL_ERROR,
    NETWORK_TIMEOUT,
    PROXY_BLOCKED,
    INVALID_GEO_LOCATION,
    STREAM_LIMIT,
    STREAM_NOT_STARTED,
    SILENT_ERROR
}
