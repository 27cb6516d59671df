/*
 * Exception carrying the failed download request, its error category, an optional type and a
 * message.
 */
package se.tv4.nordicplayer.service.offline

import se.tv4.nordicplayer.service.offline.data.DownloadRequest

class DownloadException(
    val downloadRequest: DownloadRequest,
    val category: DownloadErrorCategory,
    val errorType: String?,
    val errorMessage: String,
    cause: Throwable? = null,
) :
    Exception(cause)
